window.postMessage({ fromNativeApp: true, appOS: 'android', action: 'subscriptionEnded' }, '*');
