/*
 * Stand-in for the platform's URL service (kd.bos.url): the address under which the web client
 * is reached. It comes from the system property kd.domain.contextUrl, by default
 * http://localhost:8080/ierp/.
 */
package kd.bos.url;

public class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("kd.domain.contextUrl", "http://localhost:8080/ierp/");
    }
}
