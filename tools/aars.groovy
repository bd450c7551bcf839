// Puts each AndroidX AAR's classes.jar on the classpath and makes the R classes and the resource
// table (target/resources.ap_) with Debian's aapt; Robolectric reads them through test_config.properties.
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def gen = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
gen.mkdirs()
def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(target, "aars/${artifact.groupId}.${artifact.artifactId}")
    def zip = new ZipFile(artifact.file)
    zip.entries().findAll { !it.directory }.each { entry ->
        if (entry.name in ['classes.jar', 'R.txt', 'AndroidManifest.xml'] || entry.name.startsWith('res/')) {
            def out = new File(dir, entry.name)
            out.parentFile.mkdirs()
            zip.getInputStream(entry).withStream { out.bytes = it.bytes }
        }
    }
    zip.close()
    def res = new File(dir, 'res')
    if (res.exists()) {
        // aapt v1 rejects <id name="x"/> and the API 31 attribute android:lStar
        res.eachDirMatch(~/values.*/) { values ->
            values.eachFileMatch(~/.*\.xml/) { file ->
                file.text = file.text.replaceAll(/<id name="([^"]*)"\s*\/>/, '<item type="id" name="$1"/>')
                        .readLines().findAll { !it.contains('android:lStar') }.join('\n')
            }
        }
        resDirs << res
    }
    def rTxt = new File(dir, 'R.txt')
    if (rTxt.exists() && rTxt.length() > 0) {
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
    def classes = new File(dir, 'classes.jar')
    if (classes.exists()) artifact.file = classes
    artifact.artifactHandler.addedToClasspath = true
}

def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
               '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', gen.path, '-F', apk.path]
if (packages) command += ['--extra-packages', packages.unique().join(':')]
resDirs.each { command += ['-S', it.path] }
def process = command.execute()
process.waitForProcessOutput(System.out, System.err)
if (process.exitValue() != 0) throw new IllegalStateException("aapt failed: ${command.join(' ')}")
project.addCompileSourceRoot(gen.path)

def testConfig = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
testConfig.text = "android_resource_apk=${apk.path}\nandroid_merged_manifest=${manifest.path}\n"
