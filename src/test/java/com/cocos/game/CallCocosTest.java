/*
 * Checks the scripts CallCocos builds by reading them back from the bridge log through
 * Host.scripts.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallCocosTest {

    @Test
    public void callEvaluatesCallbackWithEscapedStrings() throws Exception {
        // A single quote and a backslash each get a backslash, a newline becomes \n, and the
        // carriage return is dropped. The number and null are written bare, so a'b\c<LF>d<CR>
        // becomes 'a\'b\\c\nd'.
        CallCocos.call("f", "a'b\\c\nd\r", 3, null);
        assertEquals(List.of("callNative.callback('f','a\\'b\\\\c\\nd',3,null)"), Host.scripts());
    }

    @Test
    public void callGlobalEvaluatesTheNamedFunction() throws Exception {
        // callGlobal evaluates the named function itself, not callNative.callback. 2.5 is written
        // as it is, and a call with no arguments gives x.z().
        CallCocos.callGlobal("x.y", "it's", 2.5);
        CallCocos.callGlobal("x.z");
        assertEquals(List.of("x.y('it\\'s',2.5)", "x.z()"), Host.scripts());
    }

    @Test
    public void nullOrEmptyFuncNameEvaluatesNothing() throws Exception {
        // A null or empty name evaluates nothing, even when arguments are given.
        CallCocos.call(null, "a");
        CallCocos.call("");
        CallCocos.callGlobal(null, "a");
        CallCocos.callGlobal("");
        assertEquals(List.of(), Host.scripts());
    }
}
