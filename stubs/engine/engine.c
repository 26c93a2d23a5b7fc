/*
 * Stand-in for the game engine (a native library that is not in this repository).
 * It is not the game: no rendering, no game logic. It keeps a few touch controls per layout
 * context, the pressed state from touches, the layout editor's moves and an online-session flag,
 * and answers GTAVNativeActivity's native calls from that state. What it receives is reported
 * through GTAVNativeActivity.logStatus, and it calls GameRumble.rumble while its fire button is
 * held, as the game would.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <string.h>

#define WIDTH 1920.0f
#define HEIGHT 1080.0f
#define CONTEXTS 18
#define STRIDE 15
#define HEADER 4
#define MAX_ITEMS 48

enum { BUTTON = 0, STICK_BASE = 1, STICK_KNOB = 2, PROMPT = 4, DRAG = 5 };
enum { ICON_FIRE = 1, ICON_JUMP = 3, ICON_ENTER = 4, ICON_PHONE = 8, ICON_CROUCH = 11,
       ICON_LEFT = 27, ICON_RIGHT = 28, ICON_EDIT = 42 };

typedef struct { int icon, shape, prompt, drag, more; float x, y, r, width; } Control;

/* The default layout, the same in every context. "more" controls show only with show more on. */
static const Control DEFAULTS[] = {
    {0, STICK_BASE, 0, 0, 0, 260, 800, 170, 0},
    {0, STICK_KNOB, 0, 0, 0, 260, 800, 70, 0},
    {ICON_FIRE, BUTTON, 0, 0, 0, 1700, 800, 90, 0},
    {ICON_JUMP, BUTTON, 0, 0, 0, 1500, 920, 70, 0},
    {ICON_PHONE, BUTTON, 0, 0, 0, 1800, 130, 55, 0},
    {ICON_EDIT, BUTTON, 0, 0, 0, 120, 130, 55, 0},
    {ICON_CROUCH, BUTTON, 0, 0, 1, 1500, 680, 60, 0},
    {ICON_ENTER, PROMPT, 0, 0, 0, 960, 150, 40, 170},
    {0, DRAG, 1, 1, 1, 960, 760, 90, 0},
};
#define COUNT ((int) (sizeof(DEFAULTS) / sizeof(DEFAULTS[0])))

static Control layout[CONTEXTS][COUNT];
static int pressed[COUNT];            /* pointer id + 1 holding each control of context 1, 0 when free */
static int showMore, editorWanted, editorOpen, online, glyphs, context = 1;

static void report(JNIEnv *env, const char *message) {
    jclass activity = (*env)->FindClass(env, "com/bratelio/fuzzy/GTAVNativeActivity");
    jmethodID log = (*env)->GetStaticMethodID(env, activity, "logStatus",
            "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, activity, log, (*env)->NewStringUTF(env, "GTAVEngine"),
            (*env)->NewStringUTF(env, message));
}

static void rumble(JNIEnv *env, int heavy, int light) {
    jclass rumble = (*env)->FindClass(env, "com/bratelio/fuzzy/GameRumble");
    jmethodID call = (*env)->GetStaticMethodID(env, rumble, "rumble", "(IIZ)V");
    /* Played on touch controls, so the device in the player's hands buzzes. */
    (*env)->CallStaticVoidMethod(env, rumble, call, heavy, light, JNI_TRUE);
}

static void resetContext(int c) { memcpy(layout[c], DEFAULTS, sizeof(DEFAULTS)); }

static int list(int c, float *out, int live) {
    out[0] = 1; out[1] = 1; out[2] = WIDTH; out[3] = HEIGHT;
    int n = 0;
    for (int i = 0; i < COUNT && n < MAX_ITEMS; i++) {
        const Control *k = &layout[c][i];
        if (k->more && !showMore) continue;
        float *e = out + HEADER + n++ * STRIDE;
        memset(e, 0, STRIDE * sizeof(float));
        e[0] = k->x; e[1] = k->y; e[2] = k->r; e[3] = (float) k->icon; e[4] = (float) k->shape;
        e[5] = live && pressed[i] ? 1 : 0; e[6] = 1; e[8] = k->width; e[9] = (float) k->prompt;
        e[12] = (float) k->drag;
        if (k->drag) { e[13] = ICON_LEFT; e[14] = ICON_RIGHT; }
    }
    return n;
}

JNIEXPORT void JNICALL Java_com_bratelio_fuzzy_GTAVNativeActivity_nativeStart(JNIEnv *env, jclass cls,
        jstring game, jstring user, jstring driver) {
    (void) cls;
    for (int c = 0; c < CONTEXTS; c++) resetContext(c);
    memset(pressed, 0, sizeof(pressed));
    showMore = editorWanted = editorOpen = online = glyphs = 0;
    const char *g = (*env)->GetStringUTFChars(env, game, NULL);
    const char *u = (*env)->GetStringUTFChars(env, user, NULL);
    const char *d = driver ? (*env)->GetStringUTFChars(env, driver, NULL) : NULL;
    char line[2048];
    snprintf(line, sizeof(line), "start game=%s user=%s driver=%s", g, u, d ? d : "system");
    (*env)->ReleaseStringUTFChars(env, game, g);
    (*env)->ReleaseStringUTFChars(env, user, u);
    if (d) (*env)->ReleaseStringUTFChars(env, driver, d);
    report(env, line);
}

JNIEXPORT void JNICALL Java_com_bratelio_fuzzy_GTAVNativeActivity_nativeSurface(JNIEnv *env, jclass cls,
        jobject surface) {
    (void) cls;
    report(env, surface ? "surface ready" : "surface gone");
}

JNIEXPORT void JNICALL Java_com_bratelio_fuzzy_GTAVNativeActivity_nativeTouch(JNIEnv *env, jclass cls,
        jint action, jint pointer, jfloat fx, jfloat fy) {
    (void) cls;
    float x = fx * WIDTH, y = fy * HEIGHT;
    char line[128];
    snprintf(line, sizeof(line), "touch %d pointer %d at %.0f,%.0f", action, pointer, x, y);
    report(env, line);
    if (action == 1 || action == 3 || action == 6) {        /* up, cancel, pointer up */
        for (int i = 0; i < COUNT; i++)
            if (pressed[i] && (action == 3 || pressed[i] == pointer + 1)) {
                pressed[i] = 0;
                if (layout[context][i].icon == ICON_FIRE) rumble(env, 0, 0);
            }
        return;
    }
    if (action != 0 && action != 5) return;                 /* down, pointer down */
    for (int i = 0; i < COUNT; i++) {
        const Control *k = &layout[context][i];
        if (k->shape != BUTTON || (k->more && !showMore) || hypotf(x - k->x, y - k->y) > k->r) continue;
        pressed[i] = pointer + 1;
        if (k->icon == ICON_EDIT) editorWanted = 1;
        if (k->icon == ICON_FIRE) rumble(env, 200, 120);
        if (k->icon == ICON_PHONE) {
            jmethodID open = (*env)->GetStaticMethodID(env, cls, "openSocial", "(ILjava/lang/String;)V");
            (*env)->CallStaticVoidMethod(env, cls, open, 0, (*env)->NewStringUTF(env, ""));
        }
    }
}

JNIEXPORT void JNICALL Java_com_bratelio_fuzzy_GTAVNativeActivity_nativeGyro(JNIEnv *env, jclass cls,
        jfloat dx, jfloat dy) {
    (void) cls;
    char line[96];
    snprintf(line, sizeof(line), "gyro %.5f %.5f", dx, dy);
    report(env, line);
}

JNIEXPORT jboolean JNICALL Java_com_bratelio_fuzzy_GTAVNativeActivity_nativeTouchEditor(JNIEnv *env,
        jclass cls, jint op, jint c, jint icon, jfloat x, jfloat y, jfloat size) {
    (void) cls;
    char line[128];
    switch (op) {
        case 0: {                                           /* does the game want the editor? */
            int wanted = editorWanted && !editorOpen;
            editorWanted = 0;
            return wanted ? JNI_TRUE : JNI_FALSE;
        }
        case 1:                                             /* place one control */
            if (c < 1 || c >= CONTEXTS) return JNI_FALSE;
            for (int i = 0; i < COUNT; i++) {
                if (layout[c][i].icon != icon || layout[c][i].shape != BUTTON) continue;
                layout[c][i].x = x * WIDTH;
                layout[c][i].y = y * HEIGHT;
                layout[c][i].r = DEFAULTS[i].r * size;
            }
            snprintf(line, sizeof(line), "layout %d icon %d at %.3f,%.3f size %.2f", c, icon, x, y, size);
            break;
        case 2:                                             /* reset one context */
            if (c < 1 || c >= CONTEXTS) return JNI_FALSE;
            resetContext(c);
            snprintf(line, sizeof(line), "layout %d reset", c);
            break;
        case 3: editorOpen = 1; snprintf(line, sizeof(line), "editor open"); break;
        case 4: editorOpen = 0; snprintf(line, sizeof(line), "editor closed"); break;
        case 6: showMore = x != 0; snprintf(line, sizeof(line), "show more %d", showMore); break;
        default: snprintf(line, sizeof(line), "editor op %d", op); break;
    }
    report(env, line);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_bratelio_fuzzy_GTAVNativeActivity_nativeTouchGlyph(JNIEnv *env,
        jclass cls, jint index, jint width, jint height, jintArray pixels) {
    (void) cls; (void) width; (void) height; (void) pixels;
    if (index >= 0) { glyphs++; return; }
    char line[64];
    snprintf(line, sizeof(line), "glyphs %d", glyphs);
    report(env, line);
}

JNIEXPORT jint JNICALL Java_com_bratelio_fuzzy_GTAVNativeActivity_nativeTouchDrawList(JNIEnv *env,
        jclass cls, jfloatArray out) {
    (void) cls;
    float buffer[HEADER + MAX_ITEMS * STRIDE];
    int n = list(context, buffer, 1);
    for (int i = 0; i < COUNT; i++)
        if (pressed[i] && layout[context][i].icon == ICON_FIRE) rumble(env, 200, 120);
    (*env)->SetFloatArrayRegion(env, out, 0, HEADER + n * STRIDE, buffer);
    return n;
}

JNIEXPORT jint JNICALL Java_com_bratelio_fuzzy_GTAVNativeActivity_nativeTouchPreview(JNIEnv *env,
        jclass cls, jint c, jfloatArray out) {
    (void) cls;
    if (c < 1 || c >= CONTEXTS) return 0;
    float buffer[HEADER + MAX_ITEMS * STRIDE];
    int n = list(c, buffer, 0);
    (*env)->SetFloatArrayRegion(env, out, 0, HEADER + n * STRIDE, buffer);
    return n;
}

JNIEXPORT jstring JNICALL Java_com_bratelio_fuzzy_GTAVNativeActivity_nativeTouchHint(JNIEnv *env,
        jclass cls, jint index) {
    (void) cls;
    static const char *PROMPTS[] = {"ENTER", "SWITCH"};
    if (index >= 3 && index < 5) return (*env)->NewStringUTF(env, PROMPTS[index - 3]);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_bratelio_fuzzy_GTAVNativeActivity_overlayClosed(JNIEnv *env, jclass cls) {
    (void) cls;
    report(env, "overlay closed");
}

JNIEXPORT jboolean JNICALL Java_com_bratelio_fuzzy_GTAVNativeActivity_inOnlineSession(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    return online ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_bratelio_fuzzy_GTAVNativeActivity_inviteGamer(JNIEnv *env, jclass cls, jint id) {
    (void) cls;
    char line[64];
    snprintf(line, sizeof(line), "invite %d", id);
    report(env, line);
}

JNIEXPORT void JNICALL Java_com_bratelio_fuzzy_GTAVNativeActivity_joinGamer(JNIEnv *env, jclass cls, jint id) {
    (void) cls;
    online = 1;
    char line[64];
    snprintf(line, sizeof(line), "join %d", id);
    report(env, line);
}
