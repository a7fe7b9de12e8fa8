// Injected by TradingView into its web view after each page load. The page talks to the native side
// through NativeBridgeObject; messages go out through the JavaScript interface ____android_sdk_bridge.
(function () {
  if (typeof window.NativeBridgeObject === 'object') {
    return;
  }
  var queue = [];
  var started = false;

  function supports(store, messageType, purpose) {
    var purposes = store[messageType];
    return !!purposes && (!purpose || purposes.indexOf(purpose) >= 0);
  }

  function send(message) {
    window.____android_sdk_bridge.sendMessageObjectToNative(JSON.stringify(message));
  }

  window.NativeBridgeObject = {
    // messageType -> purposes the native side handles; set by TradingView
    _purposeSupportStore: {},

    _startBridge: function () {
      started = true;
      while (queue.length) {
        send(queue.shift());
      }
    },

    // Called by the page: messages wait until the bridge is started, unsupported ones are dropped.
    sendMessageToNative: function (messageType, data, notifySdkDelegate) {
      var purpose = data && data.purpose;
      if (!supports(this._purposeSupportStore, messageType, purpose)) {
        return false;
      }
      var message = { messageType: messageType, data: data || {}, META__NOTIFY_SDK_DELEGATE: !!notifySdkDelegate };
      if (started) {
        send(message);
      } else {
        queue.push(message);
      }
      return true;
    },

    // Called by the native side: the page receives it as a 'nativebridgemessage' event.
    sendMessageFromNativeToWebView: function (messageType, data) {
      window.dispatchEvent(new CustomEvent('nativebridgemessage', { detail: { messageType: messageType, data: data } }));
    }
  };
})();
