/*
 * Stand-in for the native game engine (libdmplay.so) that GameActivity loads with System.load,
 * for the tests and for running the app on this host. No game runs: it keeps the state the app
 * hands it through game/Native.kt and answers from that state, from the pack and from the cheat
 * files the app wrote.
 *  - frame counters (perfSample) grow with real time (CLOCK_MONOTONIC) at the pinned rate (60
 *    when unpinned) while started, resumed and not held; generated frames add (mult-1) per frame
 *    while frame generation is on and its DLL was given (DM_LSFG*, DM_LSFG_DLL, frameGenSet).
 *  - the build id is the first 16 hex digits of the '# ... BUILD_ID <hex>' comment line of
 *    <pack>/mods/main.fixups.tsv; cheats are read from <dir>/<BUILD>.txt ([name] or {name}
 *    headers, code lines of 8-digit hex words) and their toggles kept in <dir>/<BUILD>.enabled.
 *  - the program asking for text is stood in for by DM_TEXT_REQUEST=title|text|max in the start
 *    env or <pack>/env.txt: start then calls ctx.onHostNotice(3) and textRequest returns it.
 *  - the pad layout is a built-in 16:9 layout in fractions of the view height; padLayoutSave
 *    writes it to <internal>/pad_layout.<titleId>.txt and start reads it back.
 *  - the session log is <pack>/log.txt (the one before goes to log.prev.txt): start, lifecycle,
 *    hold, pad button changes, cheat toggles and layout saves, one line each.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_nx_android_game_Native_##name
#define PATHN 4096

typedef struct { char *p; size_t n, cap; } Buf;

static void bput(Buf *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}

#define BS(b, s) bput(b, s, strlen(s))

static void bprintf(Buf *b, const char *fmt, ...) {
    char tmp[512];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    bput(b, tmp, n < (int)sizeof tmp ? (size_t)n : sizeof tmp - 1);
}

/* A number with 4 decimals, whatever the process locale. */
static void bnum(Buf *b, double v) {
    long long u = (long long)(v * 10000 + (v < 0 ? -0.5 : 0.5));
    bprintf(b, "%s%lld.%04lld", u < 0 ? "-" : "", llabs(u) / 10000, llabs(u) % 10000);
}

/* A JSON string; everything past ASCII goes out as \u escapes so NewStringUTF stays safe. */
static void bjson(Buf *b, const char *s) {
    const unsigned char *p = (const unsigned char *)s;
    bput(b, "\"", 1);
    while (*p) {
        unsigned c = *p++, more = 0;
        if (c >= 0xF0) { c &= 7; more = 3; } else if (c >= 0xE0) { c &= 15; more = 2; }
        else if (c >= 0xC0) { c &= 31; more = 1; } else if (c >= 0x80) c = 0xFFFD;
        for (; more; more--) {
            if ((*p & 0xC0) != 0x80) { c = 0xFFFD; break; }
            c = (c << 6) | (*p++ & 63);
        }
        if (c == '"' || c == '\\') bprintf(b, "\\%c", c);
        else if (c >= 0x20 && c < 0x7F) bprintf(b, "%c", c);
        else if (c > 0xFFFF) bprintf(b, "\\u%04x\\u%04x", 0xD800 + ((c - 0x10000) >> 10), 0xDC00 + (c & 0x3FF));
        else bprintf(b, "\\u%04x", c);
    }
    bput(b, "\"", 1);
}

static jstring jout(JNIEnv *e, Buf *b) {
    jstring s = (*e)->NewStringUTF(e, b->p ? b->p : "");
    free(b->p);
    return s;
}

static char *cstr(JNIEnv *e, jstring s) {
    if (!s) return NULL;
    const char *u = (*e)->GetStringUTFChars(e, s, NULL);
    char *r = strdup(u ? u : "");
    if (u) (*e)->ReleaseStringUTFChars(e, s, u);
    return r;
}

static char *slurp(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    Buf b = {0};
    char tmp[4096];
    size_t n;
    while ((n = fread(tmp, 1, sizeof tmp, f)) > 0) bput(&b, tmp, n);
    fclose(f);
    return b.p ? b.p : strdup("");
}

static long long now_ns(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000000000LL + t.tv_nsec;
}

typedef struct { char name[16], kind[8]; long long btn; float cx, cy, hw, hh, r, reach, s; } Ctl;
typedef struct { char *name; int on; const char *why; } Cheat;
typedef struct { char name[24]; double v[16]; } Snap;

static const Ctl DEFAULT_CTLS[] = {
    {"stick_l", "stick", 0, 0.30f, 0.62f, 0.13f, 0.13f, 0.13f, 0, 1},
    {"dpad", "dpad", 0, 0.42f, 0.84f, 0.11f, 0.11f, 0.02f, 0, 1},
    {"stick_r", "stick", 0, 1.30f, 0.80f, 0.13f, 0.13f, 0.13f, 0, 1},
    {"a", "button", 1, 1.64f, 0.55f, 0.05f, 0.05f, 0.05f, 0, 1},
    {"b", "button", 2, 1.53f, 0.66f, 0.05f, 0.05f, 0.05f, 0, 1},
    {"x", "button", 4, 1.53f, 0.44f, 0.05f, 0.05f, 0.05f, 0, 1},
    {"y", "button", 8, 1.42f, 0.55f, 0.05f, 0.05f, 0.05f, 0, 1},
    {"ls", "button", 16, 0.14f, 0.86f, 0.035f, 0.035f, 0.035f, 0, 1},
    {"rs", "button", 32, 1.64f, 0.86f, 0.035f, 0.035f, 0.035f, 0, 1},
    {"l", "button", 64, 0.14f, 0.17f, 0.09f, 0.04f, 0.02f, 0, 1},
    {"r", "button", 128, 1.64f, 0.17f, 0.09f, 0.04f, 0.02f, 0, 1},
    {"zl", "button", 256, 0.14f, 0.06f, 0.09f, 0.04f, 0.02f, 0, 1},
    {"zr", "button", 512, 1.64f, 0.06f, 0.09f, 0.04f, 0.02f, 0, 1},
    {"plus", "button", 1024, 1.03f, 0.06f, 0.035f, 0.035f, 0.035f, 0, 1},
    {"minus", "button", 2048, 0.75f, 0.06f, 0.035f, 0.035f, 0.035f, 0, 1},
    {"menu", "menu", 0, 0.889f, 0.06f, 0.04f, 0.04f, 0.04f, 0, 1},
};
#define NCTL (int)(sizeof DEFAULT_CTLS / sizeof DEFAULT_CTLS[0])

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static FILE *logf;

static void logln(const char *fmt, ...) {
    if (!logf) return;
    va_list ap;
    va_start(ap, fmt);
    vfprintf(logf, fmt, ap);
    va_end(ap);
    fputc('\n', logf);
    fflush(logf);
}
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)

static struct {
    int started, dpi, surface, external, paused, held, life, game_mode, pin, audio;
    char pack[PATHN], internal[PATHN], title[64], build[17], turbo[16];
    jobject ctx;
    int fg_on, fg_mult, fg_target, fg_flow, fg_dll, motion_on, motion_raw;
    long long t_last, span_ns;
    double frames, gen;
    Cheat *cheats; int ncheats, cheats_open; char cheat_dir[PATHN];
    char *text_req, *text_result; int text_ok;
    int panel, nsnaps; double menu[16]; Snap snaps[8]; char note[24];
    int pads, map_devs, pad_shown, pad_opacity, lx, ly, rx, ry, touches;
    long long buttons, keys, motions;
    Ctl ctl[NCTL]; int layout_ver;
} S = {.turbo = "0", .panel = -1, .pad_opacity = 60, .fg_mult = 2};

/* Touch reach as the app's resize rule gives it: buttons keep a minimum target. */
static void reach_of(Ctl *c) {
    float m = c->hw < c->hh ? c->hw : c->hh;
    if (!strcmp(c->kind, "button") || !strcmp(c->kind, "menu"))
        c->reach = m * 0.25f > 0.045f - m ? m * 0.25f : 0.045f - m;
    else c->reach = m * 0.5f;
}

static void resize(Ctl *c, float size) {
    float rel = size / (c->s > 0 ? c->s : 1);
    c->hw *= rel; c->hh *= rel; c->r *= rel; c->s = size;
    reach_of(c);
}

static void layout_reset(void) {
    memcpy(S.ctl, DEFAULT_CTLS, sizeof S.ctl);
    for (int i = 0; i < NCTL; i++) reach_of(&S.ctl[i]);
}

static void layout_path(char *out) { snprintf(out, PATHN, "%s/pad_layout.%s.txt", S.internal, S.title); }

/* Saved lines: name cx cy size, in millionths. */
static void layout_load(void) {
    char path[PATHN], name[16];
    long a, b, c;
    layout_path(path);
    FILE *f = fopen(path, "r");
    if (!f) return;
    while (fscanf(f, "%15s %ld %ld %ld", name, &a, &b, &c) == 4)
        for (int i = 0; i < NCTL; i++)
            if (!strcmp(S.ctl[i].name, name)) {
                S.ctl[i].cx = a / 1e6f; S.ctl[i].cy = b / 1e6f;
                if (c > 0) resize(&S.ctl[i], c / 1e6f);
            }
    fclose(f);
}

/* Advances the frame counters to now; no frames while paused or held. */
static void advance(void) {
    long long t = now_ns(), dt = t - S.t_last;
    S.t_last = t;
    if (!S.started || S.paused || S.held || dt <= 0) return;
    double n = dt * (S.pin > 0 ? S.pin : 60) / 1e9;
    S.frames += n;
    S.span_ns += dt;
    if (S.fg_on && S.fg_dll) S.gen += n * (S.fg_mult - 1);
}

static void cheats_free(void) {
    for (int i = 0; i < S.ncheats; i++) free(S.cheats[i].name);
    free(S.cheats);
    S.cheats = NULL; S.ncheats = 0; S.cheats_open = 0;
}

static int hexword(const char *t, int n) {
    if (n != 8) return 0;
    for (int i = 0; i < 8; i++) if (!strchr("0123456789abcdefABCDEF", t[i])) return 0;
    return 1;
}

/* Checks one body line: 1 code line, 0 blank, -1 anything else. */
static int code_line(const char *l, const char *end) {
    int words = 0;
    while (l < end) {
        while (l < end && (*l == ' ' || *l == '\t' || *l == '\r')) l++;
        const char *w = l;
        while (l < end && *l != ' ' && *l != '\t' && *l != '\r') l++;
        if (l == w) break;
        if (!hexword(w, (int)(l - w))) return -1;
        words++;
    }
    return words ? 1 : 0;
}

static void cheat_paths(char *txt, char *en, const char *dir) {
    snprintf(txt, PATHN, "%s/%s.txt", dir, S.build);
    snprintf(en, PATHN, "%s/%s.enabled", dir, S.build);
}

static int cheats_open(const char *dir) {
    char txt[PATHN], en[PATHN];
    cheats_free();
    if (!S.build[0]) return -1;
    cheat_paths(txt, en, dir);
    char *text = slurp(txt);
    if (!text) return -1;
    char *enabled = slurp(en);
    snprintf(S.cheat_dir, PATHN, "%s", dir);
    S.cheats_open = 1;
    int codes = 0, bad = 0;
    for (char *l = text; *l;) {
        char *end = strchr(l, '\n');
        if (!end) end = l + strlen(l);
        char *t = l;
        while (t < end && (*t == ' ' || *t == '\t')) t++;
        char close = *t == '[' ? ']' : *t == '{' ? '}' : 0;
        char *c = close ? memchr(t + 1, close, end - t - 1) : NULL;
        if (c && c - t >= 2) {
            if (S.ncheats) S.cheats[S.ncheats - 1].why = bad ? "a line is not code" : codes ? "" : "no code";
            S.cheats = realloc(S.cheats, (S.ncheats + 1) * sizeof(Cheat));
            S.cheats[S.ncheats++] = (Cheat){strndup(t + 1, c - t - 1), 0, ""};
            codes = bad = 0;
        } else if (S.ncheats) {
            int k = code_line(l, end);
            if (k > 0) codes++; else if (k < 0) bad = 1;
        }
        l = *end ? end + 1 : end;
    }
    if (S.ncheats) S.cheats[S.ncheats - 1].why = bad ? "a line is not code" : codes ? "" : "no code";
    for (char *l = enabled; l && *l;) {
        char *end = strchr(l, '\n');
        if (end) *end = 0;
        for (int i = 0; i < S.ncheats; i++)
            if (!strcmp(S.cheats[i].name, l) && !S.cheats[i].why[0]) S.cheats[i].on = 1;
        l = end ? end + 1 : l + strlen(l);
    }
    free(text); free(enabled);
    return S.ncheats;
}

static void read_build(void) {
    char path[PATHN], line[1024];
    S.build[0] = 0;
    snprintf(path, PATHN, "%s/mods/main.fixups.tsv", S.pack);
    FILE *f = fopen(path, "r");
    if (!f) return;
    while (fgets(line, sizeof line, f)) {
        char *t = line + strspn(line, " \t");
        if (*t != '#' || !strstr(t, "BUILD_ID")) continue;
        char *last = NULL, *w = strtok(t, " \t\r\n");
        for (; w; w = strtok(NULL, " \t\r\n")) last = w;
        size_t n = last ? strspn(last, "0123456789abcdefABCDEF") : 0;
        if (n >= 16 && n == strlen(last))
            for (int i = 0; i < 16; i++) S.build[i] = last[i] >= 'a' ? last[i] - 32 : last[i];
        S.build[16] = 0;
        break;
    }
    fclose(f);
}

static int on(const char *v) { return atoi(v) != 0; }

static void apply_env(const char *l) {
    const char *v = strchr(l, '=');
    if (!v) return;
    size_t k = v++ - l;
#define IS(key) (k == strlen(key) && !strncmp(l, key, k))
    if (IS("DM_LSFG")) S.fg_on = on(v);
    else if (IS("DM_LSFG_MULT")) S.fg_mult = atoi(v);
    else if (IS("DM_LSFG_TARGET")) S.fg_target = atoi(v);
    else if (IS("DM_LSFG_FLOW")) S.fg_flow = atoi(v);
    else if (IS("DM_LSFG_DLL")) S.fg_dll = *v != 0;
    else if (IS("DM_MOTION")) S.motion_on = on(v);
    else if (IS("DM_MOTION_RAW")) S.motion_raw = on(v);
    else if (IS("DM_CHEATS")) cheats_open(v);
    else if (IS("DM_TEXT_REQUEST")) { free(S.text_req); S.text_req = strdup(v); }
#undef IS
}

FN(jboolean, start)(JNIEnv *e, jclass c, jstring pack, jstring internal, jstring title, jint dpi,
                    jobjectArray env, jobject ctx) {
    char *p = cstr(e, pack), *in = cstr(e, internal), *t = cstr(e, title), path[PATHN];
    LOCK;
    int ok = p && access(p, R_OK) == 0;
    snprintf(S.pack, PATHN, "%s", p ? p : "");
    snprintf(S.internal, PATHN, "%s", in ? in : "");
    snprintf(S.title, sizeof S.title, "%s", t ? t : "");
    free(p); free(in); free(t);
    S.dpi = dpi;
    if (logf) fclose(logf);
    char prev[PATHN];
    snprintf(path, PATHN, "%s/log.txt", S.pack);
    snprintf(prev, PATHN, "%s/log.prev.txt", S.pack);
    rename(path, prev);
    logf = ok ? fopen(path, "w") : NULL;
    logln("start %s dpi=%d", S.title, dpi);
    if (S.ctx) (*e)->DeleteGlobalRef(e, S.ctx);
    S.ctx = ctx ? (*e)->NewGlobalRef(e, ctx) : NULL;
    free(S.text_req); S.text_req = NULL;
    cheats_free();
    read_build();
    layout_reset();
    layout_load();
    snprintf(path, PATHN, "%s/env.txt", S.pack);
    char *pe = slurp(path);
    for (char *l = pe ? strtok(pe, "\r\n") : NULL; l; l = strtok(NULL, "\r\n")) apply_env(l);
    free(pe);
    for (jsize i = 0, n = env ? (*e)->GetArrayLength(e, env) : 0; i < n; i++) {
        jstring s = (*e)->GetObjectArrayElement(e, env, i);
        char *l = cstr(e, s);
        if (l) apply_env(l);
        free(l);
        (*e)->DeleteLocalRef(e, s);
    }
    S.started = ok;
    S.frames = S.gen = 0; S.span_ns = 0; S.t_last = now_ns();
    jobject notify = ok && S.text_req && S.ctx ? S.ctx : NULL;
    UNLOCK;
    if (notify) {
        jclass k = (*e)->GetObjectClass(e, notify);
        jmethodID m = (*e)->GetMethodID(e, k, "onHostNotice", "(I)V");
        if (m) (*e)->CallVoidMethod(e, notify, m, 3);
        (*e)->ExceptionClear(e);
    }
    return ok;
}

FN(void, setSurface)(JNIEnv *e, jclass c, jobject s) { LOCK; S.surface = s != NULL; UNLOCK; }
FN(void, externalSurface)(JNIEnv *e, jclass c, jobject s) {
    LOCK; S.external = s != NULL; logln("external surface %s", s ? "set" : "cleared"); UNLOCK;
}
FN(jint, frontCaps)(JNIEnv *e, jclass c) { return 1 | 2 | 4; }

static jboolean do_key(int code, int scan, int action) {
    LOCK;
    S.keys++;
    logln("key code=%d scan=%d action=%d", code, scan, action);
    if (code == 4 && action == 0 && S.panel >= 0) S.panel = -1;   /* Back closes an open panel */
    UNLOCK;
    return action == 0 || action == 1;
}
FN(jboolean, key)(JNIEnv *e, jclass c, jint dev, jint src, jint code, jint action, jint meta, jint rep) {
    return do_key(code, 0, action);
}
FN(jboolean, keyScan)(JNIEnv *e, jclass c, jint dev, jint src, jint code, jint scan, jint action,
                      jint meta, jint rep) {
    return do_key(code, scan, action);
}

FN(jboolean, motion)(JNIEnv *e, jclass c, jint src, jint dev, jint action, jintArray ids,
                     jfloatArray xs, jfloatArray ys, jfloatArray axis) {
    jsize n = (*e)->GetArrayLength(e, ids);
    if (n != (*e)->GetArrayLength(e, xs) || n != (*e)->GetArrayLength(e, ys)) return JNI_FALSE;
    LOCK; S.motions++; UNLOCK;
    return JNI_TRUE;
}

FN(void, hold)(JNIEnv *e, jclass c, jboolean h) { LOCK; advance(); S.held = h; logln("hold %d", h); UNLOCK; }

/* 0 pause, 1 resume, 2 focus gained, 3 focus lost. */
FN(void, lifecycle)(JNIEnv *e, jclass c, jint ev) {
    LOCK;
    advance();
    S.life = ev;
    if (ev == 0) S.paused = 1; else if (ev == 1) S.paused = 0;
    logln("lifecycle %s", ev == 0 ? "pause" : ev == 1 ? "resume" : ev == 2 ? "focus" : "unfocus");
    UNLOCK;
}

FN(void, frameGenSet)(JNIEnv *e, jclass c, jboolean o, jint mult, jint target, jint flow) {
    LOCK; advance(); S.fg_on = o; S.fg_mult = mult; S.fg_target = target; S.fg_flow = flow; UNLOCK;
}

FN(jstring, frameGenStatus)(JNIEnv *e, jclass c) {
    Buf b = {0};
    LOCK;
    int st = !S.fg_dll ? -1 : !S.fg_on ? 0 : S.started && !S.paused && !S.held ? 1 : 2;
    bprintf(&b, "%d x%d target=%d flow=%d", st, S.fg_mult, S.fg_target, S.fg_flow);
    UNLOCK;
    return jout(e, &b);
}

FN(jlongArray, perfSample)(JNIEnv *e, jclass c) {
    LOCK;
    advance();
    jlong v[5] = {(jlong)S.frames, (jlong)S.gen, S.span_ns, (jlong)S.frames, S.t_last};
    int started = S.started;
    UNLOCK;
    if (!started) return NULL;
    jlongArray a = (*e)->NewLongArray(e, 5);
    if (a) (*e)->SetLongArrayRegion(e, a, 0, 5, v);
    return a;
}

FN(void, perfPinSet)(JNIEnv *e, jclass c, jint fps) { LOCK; advance(); S.pin = fps; UNLOCK; }
FN(jint, perfPinGet)(JNIEnv *e, jclass c) { LOCK; int v = S.pin; UNLOCK; return v; }
FN(void, perfGameMode)(JNIEnv *e, jclass c, jint mode) { LOCK; S.game_mode = mode; UNLOCK; }

FN(jint, cheatsOpen)(JNIEnv *e, jclass c, jstring dir) {
    char *d = cstr(e, dir);
    LOCK;
    int n = d ? cheats_open(d) : -1;
    UNLOCK;
    free(d);
    return n;
}
FN(void, cheatsClose)(JNIEnv *e, jclass c) { LOCK; cheats_free(); UNLOCK; }

FN(jstring, cheatsList)(JNIEnv *e, jclass c) {
    Buf b = {0};
    LOCK;
    BS(&b, "[");
    for (int i = 0; i < S.ncheats; i++) {
        BS(&b, i ? ",{\"name\":" : "{\"name\":");
        bjson(&b, S.cheats[i].name);
        bprintf(&b, ",\"on\":%s,\"why\":", S.cheats[i].on ? "true" : "false");
        bjson(&b, S.cheats[i].why);
        BS(&b, "}");
    }
    BS(&b, "]");
    UNLOCK;
    return jout(e, &b);
}

/* 0 when set (and the toggles written), -1 for no such or a broken cheat. */
FN(jint, cheatsSet)(JNIEnv *e, jclass c, jint i, jboolean o) {
    char txt[PATHN], en[PATHN];
    LOCK;
    int r = -1;
    if (S.cheats_open && i >= 0 && i < S.ncheats && !S.cheats[i].why[0]) {
        S.cheats[i].on = o;
        cheat_paths(txt, en, S.cheat_dir);
        FILE *f = fopen(en, "w");
        for (int k = 0; f && k < S.ncheats; k++) if (S.cheats[k].on) fprintf(f, "%s\n", S.cheats[k].name);
        if (f) fclose(f);
        logln("cheat %s %s", S.cheats[i].name, o ? "on" : "off");
        r = 0;
    }
    UNLOCK;
    return r;
}

FN(jstring, cheatsBuild)(JNIEnv *e, jclass c) {
    Buf b = {0};
    LOCK; bprintf(&b, "%s", S.build); UNLOCK;
    return jout(e, &b);
}

/* bit 0: motion on, bit 1: raw motion. */
FN(void, motionSet)(JNIEnv *e, jclass c, jboolean o, jboolean raw) { LOCK; S.motion_on = o; S.motion_raw = raw; UNLOCK; }
FN(jint, motionGet)(JNIEnv *e, jclass c) { LOCK; int v = S.motion_on | S.motion_raw << 1; UNLOCK; return v; }

FN(jint, audioGet)(JNIEnv *e, jclass c) { LOCK; int v = S.audio; UNLOCK; return v; }
FN(void, audioSet)(JNIEnv *e, jclass c, jint id) { LOCK; S.audio = id; UNLOCK; }

FN(jstring, gpuTurboGet)(JNIEnv *e, jclass c) {
    Buf b = {0};
    LOCK; bprintf(&b, "%s", S.turbo); UNLOCK;
    return jout(e, &b);
}
FN(void, gpuTurboSet)(JNIEnv *e, jclass c, jstring mode) {
    char *m = cstr(e, mode);
    LOCK; snprintf(S.turbo, sizeof S.turbo, "%s", m ? m : "0"); UNLOCK;
    free(m);
}

/* The pending request as {"title","text","max"}, or "" when none is pending. */
FN(jstring, textRequest)(JNIEnv *e, jclass c) {
    Buf b = {0};
    LOCK;
    if (S.text_req) {
        char *r = strdup(S.text_req), *text = strchr(r, '|'), *max = NULL;
        if (text) { *text++ = 0; if ((max = strchr(text, '|'))) *max++ = 0; }
        BS(&b, "{\"title\":"); bjson(&b, r);
        BS(&b, ",\"text\":"); bjson(&b, text ? text : "");
        bprintf(&b, ",\"max\":%d}", max ? atoi(max) : 0);
        free(r);
    }
    UNLOCK;
    return jout(e, &b);
}
FN(void, textResult)(JNIEnv *e, jclass c, jboolean ok, jstring text) {
    char *t = cstr(e, text);
    LOCK;
    free(S.text_req); S.text_req = NULL;
    free(S.text_result); S.text_result = t;
    S.text_ok = ok;
    logln("text %s \"%s\"", ok ? "ok" : "cancel", t ? t : "");
    UNLOCK;
}

FN(jint, menuGet)(JNIEnv *e, jclass c, jint what) {
    LOCK; int v = what >= 0 && what < 16 ? (int)S.menu[what] : -1; UNLOCK;
    return v;
}
FN(void, menuSet)(JNIEnv *e, jclass c, jint what, jdouble v) { LOCK; if (what >= 0 && what < 16) S.menu[what] = v; UNLOCK; }
FN(void, menuEditOpen)(JNIEnv *e, jclass c) { LOCK; S.panel = 0; UNLOCK; }
FN(jstring, menuState)(JNIEnv *e, jclass c) {
    Buf b = {0};
    LOCK; bprintf(&b, S.panel < 0 ? "-1" : "%d edit", S.panel); UNLOCK;
    return jout(e, &b);
}
/* Exports keep the menu values in memory under export-N. */
FN(void, menuExport)(JNIEnv *e, jclass c) {
    LOCK;
    if (S.nsnaps < 8) {
        Snap *s = &S.snaps[S.nsnaps++];
        snprintf(s->name, sizeof s->name, "export-%d", S.nsnaps);
        memcpy(s->v, S.menu, sizeof s->v);
        snprintf(S.note, sizeof S.note, "%s", s->name);
    }
    UNLOCK;
}
FN(jstring, menuExportNote)(JNIEnv *e, jclass c) {
    Buf b = {0};
    LOCK; bprintf(&b, "%s", S.note); UNLOCK;
    return jout(e, &b);
}
FN(jboolean, menuImport)(JNIEnv *e, jclass c, jstring name) {
    char *n = cstr(e, name);
    int found = 0;
    LOCK;
    for (int i = 0; n && i < S.nsnaps && !found; i++)
        if (!strcmp(S.snaps[i].name, n)) { memcpy(S.menu, S.snaps[i].v, sizeof S.menu); found = 1; }
    UNLOCK;
    free(n);
    return found;
}
FN(jstring, menuSaves)(JNIEnv *e, jclass c) {
    Buf b = {0};
    LOCK;
    BS(&b, "[");
    for (int i = 0; i < S.nsnaps; i++) { if (i) BS(&b, ","); bjson(&b, S.snaps[i].name); }
    BS(&b, "]");
    UNLOCK;
    return jout(e, &b);
}

FN(void, padDevices)(JNIEnv *e, jclass c, jint n) { LOCK; S.pads = n; UNLOCK; }
FN(void, padPrefs)(JNIEnv *e, jclass c, jboolean shown, jint opacity) {
    LOCK; S.pad_shown = shown; S.pad_opacity = opacity; UNLOCK;
}

/* Takes a "v1" mapping (one "dev ..." line per controller); any other version is refused. */
FN(void, padMapping)(JNIEnv *e, jclass c, jstring spec) {
    char *s = cstr(e, spec);
    if (!s || strncmp(s, "v1\n", 3)) {
        free(s);
        jclass k = (*e)->FindClass(e, "java/lang/IllegalArgumentException");
        if (k) (*e)->ThrowNew(e, k, "unsupported pad mapping");
        return;
    }
    int n = 0;
    LOCK;
    for (char *l = s; (l = strstr(l, "\ndev ")); l++, n++) logln("pad mapping %.*s", (int)strcspn(l + 1, "\n"), l + 1);
    S.map_devs = n;
    UNLOCK;
    free(s);
}

FN(void, padInput)(JNIEnv *e, jclass c, jlong buttons, jint lx, jint ly, jint rx, jint ry,
                   jintArray ids, jfloatArray xs, jfloatArray ys) {
    int touches = ids ? (*e)->GetArrayLength(e, ids) : 0;
    LOCK;
    if (buttons != S.buttons || touches != S.touches) logln("pad buttons=%#llx touches=%d", (long long)buttons, touches);
    if (lx != S.lx || ly != S.ly || rx != S.rx || ry != S.ry) logln("pad sticks lx=%d ly=%d rx=%d ry=%d", lx, ly, rx, ry);
    S.buttons = buttons; S.lx = lx; S.ly = ly; S.rx = rx; S.ry = ry;
    S.touches = touches;
    UNLOCK;
}
FN(void, padReleaseAll)(JNIEnv *e, jclass c) {
    LOCK; S.buttons = 0; S.lx = S.ly = S.rx = S.ry = 0; S.touches = 0; UNLOCK;
}

FN(void, padLayoutSet)(JNIEnv *e, jclass c, jint i, jfloat x, jfloat y, jfloat size) {
    LOCK;
    if (i >= 0 && i < NCTL) {
        S.ctl[i].cx = x; S.ctl[i].cy = y;
        if (size > 0) resize(&S.ctl[i], size);
        S.layout_ver++;
    }
    UNLOCK;
}
FN(void, padLayoutReset)(JNIEnv *e, jclass c) { LOCK; layout_reset(); S.layout_ver++; UNLOCK; }
FN(void, padLayoutSave)(JNIEnv *e, jclass c) {
    char path[PATHN];
    LOCK;
    layout_path(path);
    FILE *f = fopen(path, "w");
    for (int i = 0; f && i < NCTL; i++)
        fprintf(f, "%s %ld %ld %ld\n", S.ctl[i].name, (long)(S.ctl[i].cx * 1e6f), (long)(S.ctl[i].cy * 1e6f),
                (long)(S.ctl[i].s * 1e6f));
    if (f) fclose(f);
    logln("pad layout saved");
    UNLOCK;
}
FN(jstring, padLayout)(JNIEnv *e, jclass c) {
    Buf b = {0};
    LOCK;
    bprintf(&b, "{\"layout\":\"tablet\",\"ver\":%d,\"opacity\":%d,\"w\":", S.layout_ver, S.pad_opacity);
    bnum(&b, 16.0 / 9); BS(&b, ",\"h\":1,\"scale\":1,\"controls\":[");
    for (int i = 0; i < NCTL; i++) {
        Ctl *k = &S.ctl[i];
        bprintf(&b, "%s{\"n\":\"%s\",\"k\":\"%s\",\"b\":%lld", i ? "," : "", k->name, k->kind, k->btn);
        const char *keys[] = {"cx", "cy", "hw", "hh", "r", "reach", "s"};
        float vals[] = {k->cx, k->cy, k->hw, k->hh, k->r, k->reach, k->s};
        for (int j = 0; j < 7; j++) { bprintf(&b, ",\"%s\":", keys[j]); bnum(&b, vals[j]); }
        BS(&b, "}");
    }
    BS(&b, "]}");
    UNLOCK;
    return jout(e, &b);
}
