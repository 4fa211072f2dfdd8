#!/bin/bash
# Unpacks the support library's AARs (their classes into target/classes, their res/ for aapt)
# and makes R with Debian's aapt, installing it when missing; the AARs only the tests use go into
# target/test-classes. Called by Maven in generate-sources.
set -e
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $framework ]; then
	apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=()
packages=()
for aar in "$target"/aars/*.aar; do
	dir="${aar%.aar}"
	rm -rf "$dir"
	unzip -qo "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then
		unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
	fi
	if [ -d "$dir/res" ]; then
		res+=(-S "$dir/res")
	fi
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" -I $framework \
	-J "$target/generated-sources/r" -F "$target/resources.ap_"
for aar in "$target"/test-aars/*.aar; do
	if [ ! -f "$target/aars/$(basename "$aar")" ]; then
		unzip -p "$aar" classes.jar > "$target/test.jar"
		unzip -qo "$target/test.jar" -d "$target/test-classes"
	fi
done
