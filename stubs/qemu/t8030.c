/* Stand-in for the t8030 QEMU build (qemu-system-aarch64 running the iPhone VM) that the APK ships as
 * core/: these machines have no such VM, so this small static program plays its outside only.
 * --version prints the banner the app's self-test looks for. Started by the app's script it reads
 * -chardev socket,...,path=P (listens there for 12-byte touch packets), -serial file:F (boot lines, then
 * one line per touch packet) and -display vnc=HOST:N (RFB 3.8, security None, Raw, a plain framebuffer
 * in the client's pixel format), marks each touched spot on the framebuffer, and runs until killed. */
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#define W 240
#define H 520
#define SENSOR_W 6458
#define SENSOR_H 13977

static uint32_t fb[W * H]; /* 0x00RRGGBB */
static volatile unsigned fb_version = 1;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static FILE *serial;

static void slog(const char *fmt, ...) {
    va_list ap;
    pthread_mutex_lock(&mu);
    va_start(ap, fmt);
    vfprintf(serial, fmt, ap);
    va_end(ap);
    fputc('\n', serial);
    fflush(serial);
    pthread_mutex_unlock(&mu);
}

static void fill(int x0, int y0, int w, int h, uint32_t c) {
    for (int y = y0; y < y0 + h; y++)
        for (int x = x0; x < x0 + w; x++)
            if (x >= 0 && x < W && y >= 0 && y < H) fb[y * W + x] = c;
    fb_version++;
}

static int readn(int fd, void *buf, size_t n) {
    for (size_t got = 0; got < n;) {
        ssize_t r = read(fd, (char *)buf + got, n - got);
        if (r <= 0) return -1;
        got += r;
    }
    return 0;
}

static int writen(int fd, const void *buf, size_t n) {
    for (size_t put = 0; put < n;) {
        ssize_t r = write(fd, (const char *)buf + put, n - put);
        if (r <= 0) return -1;
        put += r;
    }
    return 0;
}

struct pixfmt { int bpp, big, rmax, gmax, bmax, rs, gs, bs; };

static void parse_pixfmt(const uint8_t *p, struct pixfmt *f) {
    f->bpp = p[0]; f->big = p[2];
    f->rmax = p[4] << 8 | p[5]; f->gmax = p[6] << 8 | p[7]; f->bmax = p[8] << 8 | p[9];
    f->rs = p[10]; f->gs = p[11]; f->bs = p[12];
}

static int send_update(int fd, const struct pixfmt *f, int x, int y, int w, int h) {
    if (x >= W || y >= H) { w = h = 0; x = y = 0; }
    if (x + w > W) w = W - x;
    if (y + h > H) h = H - y;
    int bytes = f->bpp / 8;
    size_t len = 16 + (size_t)w * h * bytes;
    uint8_t *m = malloc(len), *o = m + 16;
    uint16_t hdr[8] = {0, htons(1), htons(x), htons(y), htons(w), htons(h), 0, 0}; /* Raw = 0 */
    memcpy(m, hdr, 16);
    for (int j = y; j < y + h; j++)
        for (int i = x; i < x + w; i++) {
            uint32_t c = fb[j * W + i];
            uint32_t v = ((c >> 16 & 255) * f->rmax / 255) << f->rs | ((c >> 8 & 255) * f->gmax / 255) << f->gs |
                         ((c & 255) * f->bmax / 255) << f->bs;
            for (int b = 0; b < bytes; b++) *o++ = v >> (8 * (f->big ? bytes - 1 - b : b));
        }
    int r = writen(fd, m, len);
    free(m);
    return r;
}

static void *vnc_session(void *arg) {
    int fd = (int)(intptr_t)arg;
    struct pixfmt f = {32, 0, 255, 255, 255, 16, 8, 0};
    char ver[12];
    uint8_t b[20];
    if (writen(fd, "RFB 003.008\n", 12) || readn(fd, ver, 12)) goto out;
    if (!memcmp(ver, "RFB 003.003", 11)) {
        uint32_t none = htonl(1);
        writen(fd, &none, 4);
    } else {
        uint8_t types[2] = {1, 1};
        if (writen(fd, types, 2) || readn(fd, b, 1) || b[0] != 1) goto out;
        uint32_t ok = 0;
        if (ver[10] == '8' && writen(fd, &ok, 4)) goto out;
    }
    if (readn(fd, b, 1)) goto out; /* ClientInit */
    const char *name = "t8030 stand-in";
    uint8_t init[24] = {W >> 8, W & 255, H >> 8, H & 255, 32, 24, 0, 1, 0, 255, 0, 255, 0, 255, 16, 8, 0};
    uint32_t nlen = htonl(strlen(name));
    memcpy(init + 20, &nlen, 4);
    if (writen(fd, init, 24) || writen(fd, name, strlen(name))) goto out;
    for (unsigned sent = 0;;) {
        if (readn(fd, b, 1)) break;
        if (b[0] == 0) { /* SetPixelFormat */
            if (readn(fd, b, 19)) break;
            parse_pixfmt(b + 3, &f);
        } else if (b[0] == 2) { /* SetEncodings: Raw is always used */
            if (readn(fd, b, 3)) break;
            for (int n = b[1] << 8 | b[2]; n > 0; n--) if (readn(fd, b, 4)) goto out;
        } else if (b[0] == 3) { /* FramebufferUpdateRequest */
            if (readn(fd, b, 9)) break;
            /* incremental: wait for a change, sending the frame again at least once a second */
            for (int t = 0; b[0] && sent == fb_version && t < 20; t++) usleep(50000);
            sent = fb_version;
            if (send_update(fd, &f, b[1] << 8 | b[2], b[3] << 8 | b[4], b[5] << 8 | b[6], b[7] << 8 | b[8])) break;
        } else if (b[0] == 4 || b[0] == 5) { /* KeyEvent, PointerEvent */
            if (readn(fd, b, b[0] == 4 ? 7 : 5)) break;
        } else if (b[0] == 6) { /* ClientCutText */
            if (readn(fd, b, 7)) break;
            for (uint32_t n = (uint32_t)b[3] << 24 | b[4] << 16 | b[5] << 8 | b[6]; n > 0; n--)
                if (readn(fd, b, 1)) goto out;
        } else break;
    }
out:
    close(fd);
    return NULL;
}

static void *vnc_server(void *arg) {
    int ls = (int)(intptr_t)arg;
    for (;;) {
        int fd = accept(ls, NULL, NULL);
        if (fd < 0) continue;
        pthread_t t;
        pthread_create(&t, NULL, vnc_session, (void *)(intptr_t)fd);
        pthread_detach(t);
    }
    return NULL;
}

static void *touch_server(void *arg) {
    int ls = (int)(intptr_t)arg;
    for (;;) {
        int fd = accept(ls, NULL, NULL);
        if (fd < 0) continue;
        slog("touch channel connected");
        uint8_t p[12];
        while (!readn(fd, p, 12)) {
            uint32_t magic = p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24;
            if (magic != 0x5053544D) { slog("touch bad magic 0x%08x", magic); continue; }
            int x = (int16_t)(p[6] | p[7] << 8), y = (int16_t)(p[8] | p[9] << 8);
            slog("touch contact=%d phase=%d x=%d y=%d", p[4], p[5], x, y);
            /* sensor y runs opposite to the screen's */
            fill(x * W / SENSOR_W - 4, H - 1 - y * H / SENSOR_H - 4, 9, 9, p[5] == 3 ? 0x7CDE8A : 0xFFFFFF);
        }
        close(fd);
        slog("touch channel closed");
    }
    return NULL;
}

static const char *opt_value(const char *s, const char *key) {
    const char *p = strstr(s, key);
    return p ? p + strlen(key) : NULL;
}

int main(int argc, char **argv) {
    const char *touch = NULL, *serial_path = NULL, *vnc = NULL;
    for (int i = 1; i < argc; i++) {
        if (!strcmp(argv[i], "--version") || !strcmp(argv[i], "-version")) {
            printf("QEMU emulator version 7.2.0 (t8030 stand-in)\n");
            return 0;
        }
        if (i + 1 >= argc) continue;
        if (!strcmp(argv[i], "-chardev")) touch = opt_value(argv[i + 1], "path=");
        if (!strcmp(argv[i], "-serial")) serial_path = opt_value(argv[i + 1], "file:");
        if (!strcmp(argv[i], "-display")) vnc = opt_value(argv[i + 1], "vnc=");
    }
    setvbuf(stdout, NULL, _IOLBF, 0);
    serial = serial_path ? fopen(serial_path, "w") : NULL;
    if (!serial) serial = stderr;
    fill(0, 0, W, H, 0x10243F);
    fill(0, 0, W, 14, 0x2A4A6F);
    fill(W / 2 - 40, H - 12, 80, 4, 0xEDEDED);

    if (touch) {
        char path[108] = {0};
        strncpy(path, touch, sizeof path - 1);
        char *comma = strchr(path, ',');
        if (comma) *comma = 0;
        int ls = socket(AF_UNIX, SOCK_STREAM, 0);
        struct sockaddr_un a = {.sun_family = AF_UNIX};
        strncpy(a.sun_path, path, sizeof a.sun_path - 1);
        unlink(path);
        if (bind(ls, (struct sockaddr *)&a, sizeof a) || listen(ls, 1)) { perror("touch socket"); return 1; }
        pthread_t t;
        pthread_create(&t, NULL, touch_server, (void *)(intptr_t)ls);
    }
    if (vnc) {
        char host[64] = {0};
        strncpy(host, vnc, sizeof host - 1);
        char *colon = strrchr(host, ':');
        int port = 5900 + (colon ? atoi(colon + 1) : 0);
        if (colon) *colon = 0;
        int ls = socket(AF_INET, SOCK_STREAM, 0), one = 1;
        setsockopt(ls, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
        struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons(port)};
        inet_pton(AF_INET, host, &a.sin_addr);
        if (bind(ls, (struct sockaddr *)&a, sizeof a) || listen(ls, 4)) { perror("vnc"); return 1; }
        printf("VNC server running on %s:%d\n", host, port);
        pthread_t t;
        pthread_create(&t, NULL, vnc_server, (void *)(intptr_t)ls);
    }
    slog("t8030 stand-in: iBoot for n104, Copyright 2007-2020, Apple Inc.");
    slog("t8030 stand-in: loading kernelcache, %d arguments", argc - 1);
    slog("t8030 stand-in: iOS 14 boot complete, display %dx%d", W, H);
    for (;;) pause();
}
