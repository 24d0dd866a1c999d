/*
 * A plugin with no work of its own: activate answers every request with an empty OK response, and
 * because it implements ISynchronizeAble, synchronizePlugin prints a fixed line to standard output
 * that a test can look for.
 */
package com.galvavo.alphaserver.testplugin;

import com.galvavo.alphaserver.AbstractAlphaServerPlugin;
import com.galvavo.alphaserver.ISynchronizeAble;

import java.net.Socket;

/** A plugin that the Synchronizer synchronizes; it says so on the server's output. */
public class TestSyncPlugin extends AbstractAlphaServerPlugin implements ISynchronizeAble {
    public String getVersion() {
        return "1.0";
    }

    public String getPluginName() {
        return "TestSyncPlugin";
    }

    public void deactivate() {
    }

    public String activate(Socket socket, String request) {
        return generateOkResponse(null);
    }

    public void synchronizePlugin() {
        System.out.println("TestSyncPlugin synchronized");
    }
}
