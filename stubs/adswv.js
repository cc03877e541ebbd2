// Stand-in for the alternate ad script that the CDN stand-in serves as /adswv.js.
window.five__standin_script = "adswv";
