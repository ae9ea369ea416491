// Stand-in for the survey invitation script (qds_invitation_url) that QdsInappWrapper loads and
// QdsInappFragment runs in its layer: a box with the invitation, reporting to window.Android.
(function () {
    var waypoints = 'http://127.0.0.1:18080/web/qds-waypoint.txt?type=';
    // 'iamdefiretv' is the sample type whose Back key sends the CLOSE waypoint (QdsInappFragment).
    var sample = 'iamdefiretv';
    var box = document.createElement('div');
    box.style.cssText = 'margin: 30% 8%; padding: 16px; background: #fff; font-family: sans-serif;';
    box.innerHTML = '<p>Machen Sie mit bei unserer kurzen Leserumfrage?</p>' +
        '<button id="qdsYes">Teilnehmen</button> <button id="qdsLater">Später</button> <button id="qdsNo">Nein, danke</button>';
    document.body.appendChild(box);
    Android.sendLayerEvent('SHOW', waypoints, sample);
    document.getElementById('qdsYes').onclick = function () {
        Android.showAlert('PARTICIPATE---http://127.0.0.1:18080/web/qds-survey.html');
    };
    document.getElementById('qdsLater').onclick = function () {
        Android.sendLayerEvent('LATER', waypoints, sample);
    };
    document.getElementById('qdsNo').onclick = function () {
        Android.showAlert('OPT_OUT');
    };
})();
