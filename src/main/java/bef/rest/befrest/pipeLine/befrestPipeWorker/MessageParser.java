/*
 * The first stage: it turns the raw text of the first payload element into parsed BefrestMessages.
 * Text that starts with "[" is read as a JSON array of message objects, and anything else as one
 * object. Each object yields its type, id, notification flag, timestamp, and data decoded from
 * Base64 along with the encoded form. Missing raw text, an empty array or any parse error returns
 * null. The whole frame is then dropped, including the valid elements of a batch.
 */
package bef.rest.befrest.pipeLine.befrestPipeWorker;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bef.rest.befrest.befrest.BefrestActionCallBack;
import bef.rest.befrest.befrest.BefrestMessage;
import bef.rest.befrest.pipeLine.BasePipeWorker;
import bef.rest.befrest.pipeLine.BefrestPipeLineMessage;
import bef.rest.befrest.pipeLine.IPipeWorker;
import bef.rest.befrest.utils.BefrestLog;
import bef.rest.befrest.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser extends BasePipeWorker implements IPipeWorker<BefrestPipeLineMessage,BefrestPipeLineMessage> {

    private static final String TAG = "MessageParser";

    public MessageParser(@NonNull Handler handler, @Nullable BefrestActionCallBack callBacks) {
        super(handler, callBacks);
    }


    @Override
    public BefrestPipeLineMessage execute(BefrestPipeLineMessage msg) {

        List<BefrestMessage> befrestMessageList = msg.getPayload();
        // The payload must be non-empty, because this get(0) is outside the try blocks.
        BefrestMessage befrestMessage = befrestMessageList.get(0);

        if (befrestMessage.getRawMsg() == null) {
            return null;
        }

        List<BefrestMessage> res = new ArrayList<>();
        // The first character is checked without trimming. So " [..." with a leading space takes
        // the object branch and fails to parse.
        if (befrestMessage.getRawMsg().startsWith("[")) {
            try {
                JSONArray rawMsgJsonArray = new JSONArray(befrestMessage.getRawMsg());
                // For example, "[]" returns null instead of an empty message list.
                if (rawMsgJsonArray.length() < 1)
                    return null;
                for (int i = 0; i < rawMsgJsonArray.length(); i++) {
                    // An element that is not an object, as in "[1]", throws here and drops the
                    // whole array.
                    JSONObject rawMsgJson = rawMsgJsonArray.getJSONObject(i);
                    BefrestMessage message = parseWholeMessage(rawMsgJson);
                    res.add(message);
                }
            } catch (JSONException e) {
                BefrestLog.e(TAG, "Error in parsing text message");
                return null;
            } catch (Exception e) {
                BefrestLog.e(TAG, "Error in parsing text message");
                return null;
            }
        } else {
            try {
                JSONObject rawMsgJson = new JSONObject(befrestMessage.getRawMsg());
                BefrestMessage message = parseWholeMessage(rawMsgJson);
                res.add(message);
            } catch (JSONException e) {
                BefrestLog.e(TAG, "Error in parsing text message");
                return null;
            } catch (Exception e) {
                BefrestLog.e(TAG, "Error in parsing text message");
                return null;
            }
        }

        return new BefrestPipeLineMessage(res);
    }

    private BefrestMessage parseWholeMessage(JSONObject rawMsgJson) throws JSONException {
        BefrestMessage message = new BefrestMessage();

        // The type is read first because whether the message is a config push, and so whether
        // "mid" is required, depends on it.
        message.setType(getMessageType(rawMsgJson));
        if (BefrestMessage.MsgType.CONTROLLER.equals(message.getType())) {
            message.setConfigPush(true);
        }

        // Controller messages may omit "mid". For every other type, a missing "mid" throws and
        // drops the frame.
        if (!message.isConfigPush())
            message.setMsgId(getMessageId(rawMsgJson));

        // A missing "ntf" means false. When present, org.json also accepts the strings "true" and
        // "false".
        message.setNotification(isNotification(rawMsgJson));

        message.setTimeStamp(getMessageTimeStamp(rawMsgJson));

        message.setEncodedData(getEncodedData(rawMsgJson));

        // The data comes from the Base64 text in "m". A missing "m" throws before this step.
        message.setData(Util.decodeBase64(message.getEncodedData()));

        return message;
    }

    private String getMessageId(JSONObject rawMsgJson) throws JSONException {
        return rawMsgJson.getString("mid");
    }

    private String getMessageTimeStamp(JSONObject rawMsgJson) throws JSONException {
        return rawMsgJson.getString("ts");
    }

    private BefrestMessage.MsgType getMessageType(JSONObject rawMsgJson) throws JSONException {
        BefrestMessage.MsgType type;
        // "t" must be one of "1" to "5". For example, "5" gives CONTROLLER, and any other value
        // throws so the frame is dropped.
        switch (rawMsgJson.getString("t")) {
            case "1":
                type = BefrestMessage.MsgType.NORMAL;
                break;
            case "2":
                type = BefrestMessage.MsgType.BATCH;
                break;
            case "3":
                type = BefrestMessage.MsgType.TOPIC;
                break;
            case "4":
                type = BefrestMessage.MsgType.GROUP;
                break;
            case "5":
                type = BefrestMessage.MsgType.CONTROLLER;
                break;
            default:
                throw new JSONException("unKnown Push Type!");
        }

        return type;
    }

    private boolean isNotification(JSONObject rawMsgJson) throws JSONException {
        if (!rawMsgJson.has("ntf"))
            return false;
        return rawMsgJson.getBoolean("ntf");
    }

    private String getEncodedData(JSONObject rawMsgJson) throws JSONException {
        return rawMsgJson.getString("m");
    }

}
