#!/bin/bash
# Stand-in for the APK's big assets, built at build time into $1 (packed by build/AarPrep.java beside
# src/main/assets):
#   ubuntu-base.tar            the Ubuntu base rootfs: this machine's bash, env, uname, ls and cat with the
#                              libraries they load (the real one is a full ubuntu-base tarball)
#   core/qemu-system-aarch64   the t8030 QEMU build: stubs/qemu/t8030.c, static so it runs in that rootfs
set -e
out=$1
here=$(cd "$(dirname "$0")" && pwd)
rm -rf "$out"
mkdir -p "$out/core"
root=$(mktemp -d)
mkdir -p "$root/usr/bin" "$root/root" "$root/tmp" "$root/dev" "$root/proc" "$root/sys" "$root/opt"
ln -s usr/bin "$root/bin"
for b in bash env uname ls cat; do
    p=$(command -v "$b")
    cp -L "$p" "$root/usr/bin/$b"
    for lib in $(ldd "$p" | grep -o '/[^ ]*'); do
        mkdir -p "$root$(dirname "$lib")"
        cp -L "$lib" "$root$lib"
    done
done
tar -cf "$out/ubuntu-base.tar" -C "$root" .
rm -rf "$root"
gcc -O2 -static -pthread -o "$out/core/qemu-system-aarch64" "$here/qemu/t8030.c"
