/* Skin pages' helper (zh). Each page calls window.atamts.invoke(command, json, 'cb');
   the app answers with cb(command, json) and may push MTS.util.* and exam.* calls. */
var T = {
	"signin": "考生签到",
	"go": "签到",
	"failed": "签到失败，错误代码",
	"confirm": "请确认您的信息",
	"yes": "是我，开始考试",
	"no": "不是我",
	"init": "正在准备试卷，请稍候…",
	"paused": "考试已暂停",
	"prev": "上一题",
	"next": "下一题",
	"prohibited": "本题已不能再打开",
	"uploading": "正在上传答案，请勿关闭…",
	"end": "考试结束",
	"score": "查看成绩",
	"home": "返回首页",
	"scoring": "正在获取成绩…",
	"result": "考试成绩",
	"noscore": "暂未获取到成绩",
	"fail": "答案上传失败，请联系监考老师"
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
