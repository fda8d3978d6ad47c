/*
 * An SDK report for one analytics event kind. Its constructor fills the inherited fields from the
 * Befrest singleton, device info and BefrestClientData, so those must be ready before any instance
 * is built. Timestamps are appended in call order, and getTs returns the live list itself.
 */
package bef.rest.befrest.models;

import bef.rest.befrest.Befrest;
import bef.rest.befrest.befrest.BefrestClientData;
import bef.rest.befrest.utils.SDKConst;
import bef.rest.befrest.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class Analytics extends SDKReport {
    private AnalyticsType analyticsType;
    private List<CustomTimeStamp> ts = new ArrayList<>();

    public Analytics(AnalyticsType analyticsType) {
        super(Befrest.getInstance().getBuildNumber(),
                Util.getDeviceInfo(), Befrest.getInstance().getContext().getPackageName(),
                SDKConst.SDK_INT, BefrestClientData.getInstance().getChId(), BefrestClientData.getInstance().getAid());
        this.analyticsType = analyticsType;
    }

    public AnalyticsType getAnalyticsType() {
        return analyticsType;
    }

    public List<CustomTimeStamp> getTs() {
        return ts;
    }

    public void addNewTimeStamp(CustomTimeStamp tm) {
        this.ts.add(tm);
    }


}
