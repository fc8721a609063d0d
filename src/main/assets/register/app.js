// Scan asks for the camera; RegisterActivity passes the request through Android's CAMERA permission.
document.getElementById('scan').onclick = function () {
  navigator.mediaDevices.getUserMedia({video: true}).then(function (stream) {
    document.getElementById('video').srcObject = stream;
  }, function (e) {
    document.getElementById('status').textContent = e.name;
  });
};
