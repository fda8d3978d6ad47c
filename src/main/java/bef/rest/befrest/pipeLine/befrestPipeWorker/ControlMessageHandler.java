/*
 * Handles controller (config push) messages and passes everything else through unchanged. Only the
 * first payload element is checked. For a config push, the message data is parsed with Gson as a
 * JSON list of Config and saved through BefrestConfig. If a config with key "fcmsid" is present,
 * its value becomes the stored sender id and a Firebase token is requested. The setters must be
 * called before execute. Without Gson, execute returns null and stops the pipeline. A missing
 * BefrestConfig or FirebaseHandler only skips that step.
 */
package bef.rest.befrest.pipeLine.befrestPipeWorker;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bef.rest.befrest.ConnectionBridge;
import bef.rest.befrest.befrest.BefrestActionCallBack;
import bef.rest.befrest.befrest.BefrestClientData;
import bef.rest.befrest.befrest.BefrestMessage;
import bef.rest.befrest.dto.controller.Config;
import bef.rest.befrest.pipeLine.BasePipeWorker;
import bef.rest.befrest.pipeLine.BefrestPipeLineMessage;
import bef.rest.befrest.pipeLine.IPipeWorker;
import bef.rest.befrest.utils.BefrestConfig;
import bef.rest.befrest.utils.BefrestLog;
import bef.rest.befrest.utils.FirebaseHandler;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ControlMessageHandler extends BasePipeWorker implements IPipeWorker<BefrestPipeLineMessage, BefrestPipeLineMessage> {
    private Gson gson;
    private BefrestConfig befrestConfig;
    private FirebaseHandler firebaseHandler;
    private static final String TAG = "ControlMessageHandler";

    public ControlMessageHandler(@NonNull Handler handler, @Nullable BefrestActionCallBack callBacks) {
        super(handler, callBacks);
    }

    public void setBefrestConfig(BefrestConfig befrestConfig) {
        this.befrestConfig = befrestConfig;
    }

    public void setFirebaseHandler(FirebaseHandler firebaseHandler) {
        this.firebaseHandler = firebaseHandler;
    }

    public void setGson(Gson gson) {
        this.gson = gson;
    }

    @Override
    public BefrestPipeLineMessage execute(BefrestPipeLineMessage msg) {
        BefrestMessage befrestConfigMessage;
        try {
            // An empty payload makes get(0) throw; the exception is caught and null ends the
            // pipeline.
            befrestConfigMessage = msg.getPayload().get(0);
        } catch (Exception e) {
            return null;
        }

        // When the first message is not a config push, the whole batch passes through untouched,
        // including any config pushes further along.
        if (!befrestConfigMessage.isConfigPush()) {
            return msg;
        }

        BefrestLog.v(TAG, "ControlMessageHandler: befrest message: " + befrestConfigMessage.toString());
        // The output holds only this config message, so other elements of the payload are dropped.
        List<BefrestMessage> res = new ArrayList<>();
        res.add(befrestConfigMessage);
        try {
            if (gson != null) {
                List<Config> configs = parseConfigData(befrestConfigMessage.getData(), gson);
                befrestConfigMessage.setConfigs(configs);
                // Gson returns null for empty data. The message is then marked corrupted, and
                // returning it, not null, lets later stages see the flag.
                if (configs == null) {
                    befrestConfigMessage.setCorrupted(true);
                    return new BefrestPipeLineMessage(res);
                }
            } else {
                BefrestLog.e(TAG, "Gson is null. cannot parse control message.");
                return null;
            }
        } catch (Exception e) {
            befrestConfigMessage.setCorrupted(true);
            return new BefrestPipeLineMessage(res);
        }

        if (befrestConfig != null)
            befrestConfig.saveConfigToStorage(befrestConfigMessage.getConfigs());

        // The first config whose key is "fcmsid" wins.
        String senderId = getSenderId(befrestConfigMessage.getConfigs());
        if (senderId != null) {
            befrestConfigMessage.setHasSenderId(true);
            BefrestClientData.getInstance().setSenderId(senderId);
        }

        // The status from the callback is ignored, and the token is sent whatever its value.
        // Posting through the handler moves the result onto the handler's thread.
        if (befrestConfigMessage.hasSenderId() && firebaseHandler != null) {
            // The token arrives asynchronously and is posted to the handler as SEND_FIREBASE_ID.
            firebaseHandler.retrieveFirebaseId(senderId, (token, status) -> {
                Message message=Message.obtain();
                message.what=ConnectionBridge.SEND_FIREBASE_ID;
                message.obj= token;
                handler.sendMessage(message);
            });
        }

        return new BefrestPipeLineMessage(res);
    }


    private List<Config> parseConfigData(String data, @NonNull Gson gson) throws JsonSyntaxException {

        Type listType = new TypeToken<List<Config>>() {
        }.getType();

        return gson.fromJson(data, listType);
    }

    /**
     * A null list, or a matching value that is not a String, ends in the catch and yields null,
     * the same as when no key matches.
     */
    private String getSenderId(List<Config> configs) throws NullPointerException {

        try {
            for (Config config : configs) {
                if ("fcmsid".equals(config.getKey())) {
                    return (String) config.getValue();
                }
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }
}
