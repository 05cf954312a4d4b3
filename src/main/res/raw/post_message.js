window.postMessage(JSON.parse('<<message>>'), '*');
