/*
 * Callbacks for the four media attachment actions, including sending location.
 */
package co.zenvafen.messenger.messages;

interface MediaActionHandler {
  void handleDiskMediaAction();
  void handlePhotoCaptureAction();
  void handleVideoCaptureAction();
  void handleSendLocationAction();
}
