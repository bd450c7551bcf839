package app.network;

public enum Host {

    STAGE("mercury-stg.valdano.com"),
    PRODUCTION("newmercury.valdano.com"),
    API_STAGE("api-testing.valdano.com"),
    API_UAT("api-preprod.valdano.com"),
    API_PRODUCTION("api.valdano.com"),
    SIMULATOR_STAGE("api-testing.valdano.com"),
    SIMULATOR_UAT("api-preprod.valdano.com");

    public final String baseUrl;
    /**
     * baseUrl is the host prefixed with the https scheme and no trailing slash. The system property
     * "app.network.baseUrl" (scheme, host and port, no trailing slash) points every host at another
     * server instead, such as the stub backend on this machine.
     */
    Host(String hostName) {
        String override = System.getProperty("app.network.baseUrl");
        baseUrl = override != null ? override : "https://".concat(hostName);
    }

}
