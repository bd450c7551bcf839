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
     * baseUrl is the host prefixed with the https scheme and no trailing slash.
     */
    Host(String hostName) {
        baseUrl = "https://".concat(hostName);
    }

}
