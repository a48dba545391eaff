#!/bin/bash
# Stand-in for the interface program's processedit.sh: applies the tag changes of a coercion file
# to every DICOM file of a study ($DATA_HOME/<study>) with dcmodify from dcmtk.
# Usage: processedit.sh -s <study> -C <coercion file> -u <user>
# The coercion file has one change a line, "(gggg,eeee)=value" or "TagName=value"; # starts a comment.
# Exits 0 when every file was changed.
while getopts "s:C:u:" opt; do
  case $opt in s) study=$OPTARG ;; C) file=$OPTARG ;; u) user=$OPTARG ;; *) exit 2 ;; esac
done
dir="$DATA_HOME/$study"
[ -n "$study" ] && [ -d "$dir" ] && [ -r "$file" ] || { echo "no study $study or coercion file $file" >&2; exit 1; }
changes=()
while IFS= read -r line || [ -n "$line" ]; do
  line=${line%$'\r'}
  case $line in
    ''|'#'*) ;;
    *=*) changes+=(-i "$line") ;;
    *) echo "bad coercion line: $line" >&2; exit 1 ;;
  esac
done < "$file"
[ ${#changes[@]} -gt 0 ] || { echo "no changes in $file" >&2; exit 1; }
files=()
for f in "$dir"/*; do [ -f "$f" ] && files+=("$f"); done
[ ${#files[@]} -gt 0 ] || exit 1
echo "coercing ${#files[@]} files of $study for $user" >&2
dcmodify -nb "${changes[@]}" "${files[@]}"
