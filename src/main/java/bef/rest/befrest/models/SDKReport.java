/*
 * A report base holding build number, device model, package name, API version and two client ids.
 * Only the package-private constructor sets them, and no getters are exposed.
 */
package bef.rest.befrest.models;

public class SDKReport extends Report {
    private int buildNumber;
    private String deviceModel;
    private String pkg; // android package name
    private int apiVersion;
    private String chid;
    private long aid;

    SDKReport(int buildNumber, String deviceModel, String pkg, int apiVersion, String chId, long aId) {
        this.buildNumber = buildNumber;
        this.deviceModel = deviceModel;
        this.pkg = pkg;
        this.apiVersion = apiVersion;
        this.chid = chId;
        this.aid = aId;
    }
}
