/*
 * Callbacks for text being set with a file name, or cleared with a message.
 */
package com.obledor.fishingplan.map;

interface TextCallback {

    void onTextSet(String filename);

    void onTextCleared(String message);

}
