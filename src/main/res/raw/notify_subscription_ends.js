window.postMessage({ fromNativeApp: true, appOS: 'android', action: 'subscriptionEnds', data: { subscriptionEnds: '<<subscriptionEnds>>' } }, '*');
