(function () { return window.localStorage.getItem('idToken'); })();
