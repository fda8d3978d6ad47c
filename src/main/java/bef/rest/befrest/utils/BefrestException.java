/*
 * Checked exception carrying a message plus an extra data string; the nested NetworkException
 * reports lost connectivity with a fixed message.
 */
package bef.rest.befrest.utils;

public class BefrestException  extends Exception {

    private String extraData;

    BefrestException(String message, String extraData){
        super(message);
        this.extraData = extraData;
    }

    String getExtraData(){
        return extraData;
    }

    public static class NetworkException extends Exception{
        public NetworkException() {
            super("No internet");
        }
    }
}
