/*
 * Builds JavaScript call strings from a function name and arguments and evaluates them on the
 * Cocos game thread. String arguments are single-quoted and escaped, and all other arguments are
 * appended in their String.valueOf form.
 */
package com.cocos.game;

import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

public class CallCocos {
    private final static String TAG = "CallCocos";

    /**
     * Calls the script dispatcher callNative.callback with the escaped name as its first argument.
     * For example, call("x", "a", 1) evaluates callNative.callback('x','a',1).
     */
    public static void call(String funcName, Object... params) {
        if(funcName==null || funcName.isEmpty()){return;}
            StringBuilder command = new StringBuilder("callNative.callback('");
            command.append(escape(funcName));
            command.append("'");
            for (Object param : params) {
                command.append(",");
                if (param instanceof String){
                    command.append("'");
                    command.append(escape((String)param));
                    command.append("'");
                } else {
                    command.append(param);
                }
            }
            eval(command.append(")").toString());
    }

    /**
     * Inserts funcName into the call unquoted and unescaped. callGlobal("f", "it's", 3) gives
     * f('it\'s',3), and no params gives f().
     */
    public static void callGlobal(String funcName, Object... params) {
        if(funcName==null || funcName.isEmpty()){return;}
            StringBuilder command = new StringBuilder();
            command.append(funcName);
            command.append("(");

            for (int i = 0 ; i < params.length ; i++) {
                Object param = params[i];
                if (param instanceof String){
                    command.append("'");
                    command.append(escape((String)param));
                    command.append("'");
                } else {
                    command.append(param);
                }
                if(i != params.length - 1){
                    command.append(",");
                }
            }
            eval(command.append(")").toString());

    }

    /**
     * Backslashes are doubled first, so the backslashes added later for quotes and newlines are
     * not doubled again. Carriage returns are dropped, and a null string becomes an empty one, so
     * it appears as ''.
     */
    private static String escape(String str) {
        return str != null ? str.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "") : "";
    }

    /**
     * Evaluation is posted to the game thread, so callers on any thread return before the script
     * runs.
     */
    public static void eval(String str) {
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                Log.e( TAG, str);
                CocosJavascriptJavaBridge.evalString(str);
            }
        });

    }


}
