#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries (their classes go where kotlinc, javac and
# surefire see them), then makes R.java and the resource package with Debian's aapt 1.
#   $1 = build folder (target), $2 = framework-res.apk (API 29)
set -euo pipefail  # pipefail: the aapt pipe below fails when aapt does
B=$1; FW=$2; ROOT=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$B/aars" "$B/classes" "$B/test-classes" "$B/generated-sources/r"

# An "android" package that declares the framework attributes newer than API 29 at their real ids.
SHIM=$B/android-shim.apk
if [ ! -f "$SHIM" ]; then
  S=$B/shim; rm -rf "$S"; mkdir -p "$S/res/values"
  aapt dump resources "$FW" | sed -n 's/.*spec resource 0x\(0101[0-9a-f]*\) android:attr\/\([A-Za-z0-9_]*\):.*/\2/p' | sort -u > "$S/old.txt"
  javap -constants -cp "$(cat "$B/android-all.txt")" 'android.R$attr' \
    | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' > "$S/all.txt"
  { echo '<resources>'
    while read -r name id; do
      [ $((id >> 16)) -eq $((0x0101)) ] || continue
      grep -qx "$name" "$S/old.txt" && continue
      printf '<public type="attr" name="%s" id="0x%08x"/>\n' "$name" "$id"
    done < "$S/all.txt"
    echo '</resources>'; } > "$S/res/values/public.xml"
  sed -n 's/.*name="\([^"]*\)".*/<attr name="\1"\/>/p' "$S/res/values/public.xml" \
    | { echo '<resources>'; cat; echo '</resources>'; } > "$S/res/values/attrs.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$S/AndroidManifest.xml"
  aapt package -f -x -M "$S/AndroidManifest.xml" -S "$S/res" -F "$SHIM"
fi

# The libraries: runtime AARs give classes and resources, test-only AARs give classes to the tests.
RES_ARGS=(); PKGS=()
unpack() { # $1 aar, $2 classes folder; echoes the unpacked folder
  local a=$1 d; d=$B/aars/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    # aapt2-only syntax that aapt 1 rejects
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
      find "$d/res" -path '*layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    fi
  fi
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  echo "$d"
}
IFS=: read -r -a RT <<< "$(cat "$B/aars-runtime.txt")"
IFS=: read -r -a TS <<< "$(cat "$B/aars-test.txt")"
for a in "${RT[@]}"; do
  [ -n "$a" ] || continue
  d=$(unpack "$a" "$B/classes")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
for a in "${TS[@]}"; do
  [ -n "$a" ] || continue
  case ":$(cat "$B/aars-runtime.txt"):" in *":$a:"*) continue;; esac
  unpack "$a" "$B/test-classes" > /dev/null
done

APP_RES=(); [ -d "$ROOT/src/main/res" ] && APP_RES=(-S "$ROOT/src/main/res")
ASSETS=(); [ -d "$ROOT/src/main/assets" ] && ASSETS=(-A "$ROOT/src/main/assets")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx com.melrolin | paste -sd: -)
rm -rf "$B/generated-sources/r"; mkdir -p "$B/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" "${APP_RES[@]}" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FW" -I "$SHIM" --extra-packages "$EXTRA" \
  -J "$B/generated-sources/r" -F "$B/app.ap_" 2>&1 | { grep -v '^ResourceType W' || true; }
