/* Skin pages' helper (en). Each page calls window.atamts.invoke(command, json, 'cb');
   the app answers with cb(command, json) and may push MTS.util.* and exam.* calls. */
var T = {
	"signin": "Candidate sign-in",
	"go": "Sign in",
	"failed": "Sign-in failed, error",
	"confirm": "Please confirm your details",
	"yes": "That is me, start",
	"no": "Not me",
	"init": "Preparing the test, please wait…",
	"paused": "The test is paused",
	"prev": "Previous",
	"next": "Next",
	"prohibited": "This item can no longer be opened",
	"uploading": "Uploading the answers, do not close…",
	"end": "The test is over",
	"score": "View score",
	"home": "Back to start",
	"scoring": "Getting the score…",
	"result": "Score",
	"noscore": "No score yet",
	"fail": "Uploading the answers failed; please ask the proctor"
};
var on = {};
function cb(command, json) { if (on[command]) on[command](JSON.parse(json)); }
function $(id) { return document.getElementById(id); }
window.onload = function () {
	var n = document.querySelectorAll('[data-t]');
	for (var i = 0; i < n.length; i++) n[i].textContent = T[n[i].getAttribute('data-t')];
	if (window.start) start();
};
var MTS = {util: {
	showDialog: function (d) { alert(d.message); atamts.invoke('dialog_ok', '{}', 'cb'); },
	requestSaveResponse: function () {}, savePictures: function () {}, requestStartTest: function () {},
	requestLeftTime: function () {}, requestNotStartTest: function () {}
}};
var exam = {noticeGetTime: function () {}, isShowButton: function () {}};
