/* Stand-in for the rich text editor's English labels. */
var lblBold = 'Bold', lblItalic = 'Italic', lblUnderline = 'Underline';
