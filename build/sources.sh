#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources): copies src/main/java into target/src-main
# stubs/ into target/src-stubs and src/test/java into target/src-test, less the files listed in build/not-yet.txt (not compiled yet, each with its reason) and less io/, org/
# and dagger/ (obfuscated copies of RxJava, Reactive Streams and dagger-android classes that the real
# libraries provide: they stay out of the build for good). Both compilers read the copy.
# List format: a path under src/main/java (or stubs/..., src/test/java/...), then optional "  # reason". An empty list (-Dnot.yet=/dev/null)
# compiles the whole tree.
set -euo pipefail
base=$1 target=$2 list=$3
out=$target/src-main stubs=$target/src-stubs tests=$target/src-test
rm -rf "$out" "$stubs" "$tests"; mkdir -p "$out" "$stubs" "$tests"
[ -d "$base/stubs" ] && cp -r "$base/stubs/." "$stubs/"
[ -d "$base/src/test/java" ] && cp -r "$base/src/test/java/." "$tests/"
(cd "$base/src/main/java" && tar cf - --exclude=./io --exclude=./org --exclude=./dagger .) | (cd "$out" && tar xf -)
n=0
if [ -s "$list" ]; then
  while read -r f _; do
    case "$f" in ''|'#'*) continue;; esac
    case "$f" in
      stubs/*) rm -f "$stubs/${f#stubs/}";;
      src/test/java/*) rm -f "$tests/${f#src/test/java/}";;
      *) rm -f "$out/$f";;
    esac
    n=$((n + 1))
  done < "$list"
fi
echo "sources: $(find "$out" "$stubs" "$tests" -name '*.kt' -o -name '*.java' | wc -l) files in the build, $n not yet"
