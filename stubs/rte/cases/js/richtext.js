/* Stand-in for the third-party rich text editor: initRTE and writeRichText write an editable
   area (bold, italic, underline) whose HTML is posted under the given name. */
var rteImagesPath = '';
function initRTE(imagesPath, includesPath, css, genXHTML) { rteImagesPath = imagesPath; }
function writeRichText(name, html, css, width, buttons) {
  var bar = '';
  if (buttons) [['bold', lblBold], ['italic', lblItalic], ['underline', lblUnderline]].forEach(function (b) {
    bar += '<button type="button" title="' + b[1] + '" onclick="document.execCommand(\'' + b[0] + '\');rteSync(\'' + name + '\')">' + b[1].charAt(0) + '</button>';
  });
  document.write('<div class="rteToolbar">' + bar + '</div><div id="rte_' + name + '" class="rteDiv" contenteditable="true" style="width:' + width +
    '" oninput="rteSync(\'' + name + '\')"></div><input type="hidden" name="' + name + '" id="hdn_' + name + '">');
  document.getElementById('rte_' + name).innerHTML = html;
  rteSync(name);
}
function rteSync(name) { document.getElementById('hdn_' + name).value = document.getElementById('rte_' + name).innerHTML; }
