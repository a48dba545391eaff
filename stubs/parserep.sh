#!/bin/sh
# Stand-in for the structured report parser: parserep.sh -n -S <study> prints the study's report
# text. It gets only HOME (no PATH): the study's files are in $HOME/data/<study> (the hubs' and the
# tests' DATA_HOME), the report text in $HOME/data/<study>/.info/report.txt.
for a in "$@"; do study="$a"; done
[ -f "$HOME/data/$study/.info/report.txt" ] && /bin/cat "$HOME/data/$study/.info/report.txt"
exit 0
