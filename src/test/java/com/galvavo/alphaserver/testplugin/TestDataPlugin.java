/*
 * Handles one request per activate call against the TESTDATA table: it reads pid and action from
 * the request, runs the matching inherited operation (insert, update, delete, or deleteDoublets
 * for the check action), and answers with an OK response, or with an error response carrying the
 * exception message when any step throws.
 */
package com.galvavo.alphaserver.testplugin;

import com.galvavo.alphaserver.AbstractAlphaServerDataPlugin;
import com.galvavo.libsi.xml.Util;

import java.net.Socket;
import java.util.Hashtable;

/**
 * A data plugin as plugins build on AbstractAlphaServerDataPlugin, on the table TESTDATA that
 * PluginBaseIT creates: insert, update, delete and check (deleteDoublets).
 */
public class TestDataPlugin extends AbstractAlphaServerDataPlugin {
    public String getVersion() {
        return "1.0";
    }

    public String getPluginName() {
        return "TestDataPlugin";
    }

    public void deactivate() {
    }

    public String activate(Socket socket, String request) {
        setPId(Util.getParam(request, "pid"));
        init();
        try {
            switch (Operation.get(Util.getParam(request, "action"))) {
                case Operation.INSERT:
                    Hashtable<String, String> values = new Hashtable<>();
                    for (String line : request.split("\n")) {
                        // Lines beginning with '<' are skipped; any other line is cut at its first
                        // colon, so "NAME:a:b" stores NAME with the value "a:b".
                        if (!line.startsWith("<")) values.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1));
                    }
                    insert("TESTDATA", values);
                    break;
                case Operation.UPDATE:
                    update("TESTDATA", request);
                    break;
                case Operation.DELETE:
                    delete("TESTDATA", id(request, "UID"), id(request, "GROUPID"), id(request, "OWNERID"), Util.toBoolean(Util.getVTagValue(request, "HARD")));
                    break;
                case Operation.CHECK:
                    deleteDoublets("TESTDATA");
                    break;
                default:
                    // An action that matches none of the four cases ends here with an error
                    // response, before any OK response is built.
                    return generateErrResponse("Unknown action");
            }
            return generateOkResponse(null);
        } catch (Exception e) {
            return generateErrResponse(e.getMessage());
        }
    }

    private static long id(String request, String key) {
        String value = Util.getVTagValue(request, key);
        // An empty tag value yields id 0 rather than a NumberFormatException from parseLong.
        return value.length() == 0 ? 0 : Long.parseLong(value);
    }
}
