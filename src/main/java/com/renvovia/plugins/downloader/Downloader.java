/*
 * Empty Cordova plug-in; the inherited execute rejects every action.
 */
package com.renvovia.plugins.downloader;

import org.apache.cordova.CordovaPlugin;

public class Downloader extends CordovaPlugin {
}
