window.postMessage(<<message>>, '*');
