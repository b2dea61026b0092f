document.getElementById('message').textContent = 'Served from the APK assets';
