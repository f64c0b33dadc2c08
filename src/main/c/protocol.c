/*
 * libprotocol: the native side of the accessory protocol (JNI).
 *
 * Wire layout (both directions; all integers little-endian):
 *
 *   frame    = len:u32 type:u16 msgId:u32 [resource] field*
 *              len counts the whole frame, itself included, and is never above 1024.
 *   resource = cidType:u8 cid:u32 renderOnce:u8          (only when type is 1, TYPE_RESOURCE)
 *              (a resource's source name and nack count stay on the phone)
 *   field    = the fields of the message class, in the order of the table below:
 *              I int:u32, J long:u64, Z boolean:u8, B byte:u8,
 *              S String: units:u32 then UTF-16LE code units,
 *              [I int[]: count:u32 then u32 each, [B byte[]: count:u32 then the bytes,
 *              X object: class:u8 (0 = null, else 1 + its row in classes[]) then, for a message
 *                class, msgId:u32 (and cid:u32 renderOnce:u8 for a resource), then its fields,
 *              [X object array: count:u32 then one object each.
 *              A null array or String has count 0xFFFFFFFF.
 *
 *   A message whose frame would be longer than 1024 bytes is cut into fragment frames:
 *   fragment = len:u32 type:u16=0x0B (TYPE_MESSAGE_FRAGMENT) msgId:u32 total:u32 offset:u32 data
 *   Concatenating the data of all fragments, in order, gives the whole frame (whose len is total).
 *
 * Proto.pack returns one byte[] per frame, to be written in order. Proto.unpack takes one frame
 * (the array may be longer than the frame); it returns null for a fragment that does not end a
 * message and for a frame it cannot read. Fragments are joined per Proto instance.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define P "com/velnenor/smartconnect/hostapp/protocol/"
#define MAX_FRAME 1024
#define FRAGMENT_HEAD 18
#define TYPE_RESOURCE 1
#define TYPE_MESSAGE_FRAGMENT 0x0B
#define MAX_MESSAGE (4 * 1024 * 1024)
#define NONE 0xFFFFFFFFu

static int debug_logs;

#define LOG(...) do { if (debug_logs) { fprintf(stderr, "libprotocol: " __VA_ARGS__); \
    fputc('\n', stderr); } } while (0)

/* The fields of ResourceTouchAction, which its subclasses carry first. */
#define TOUCH "mKey:I mTouchCidActivated:I mTouchAction:I mTapAction:I "
#define SUBCIDS "[ResourceSubCid"

/* One row per class: message type (0 for plain classes), cid type for resources, name, number
 * of int arguments of the constructor used (messages: msgId first; resources: cid, msgId). */
static const struct cls {
    int type, cidType;
    const char *name;
    int nargs;
    const char *fields;
} classes[] = {
    {4, 0, "RequestVersion", 1, ""},
    {5, 0, "ResponseVersion", 1, "mProtocolVersion:I mFirmwareVersion:S"},
    {6, 0, "RequestFota", 1, "mAction:I mValue:I"},
    {7, 0, "ResponseFota", 1, "mAction:I mValue:I"},
    {9, 0, "ControlMessageAck", 1, "mAckMessageId:I"},
    {10, 0, "ControlMessageNack", 1, "mNackMessageId:I"},
    {16, 0, "ControlMessageSetLocaleReq", 1, "mLocale:I"},
    {18, 0, "IndicationBatteryLevel", 1, "mPercentage:I"},
    {20, 0, "RequestFactoryReset", 1, "mAction:I mStatus:I"},
    {21, 0, "ResponseFactoryReset", 1, "mStatus:I"},
    {22, 0, "ControlMessageSetTimeReq", 1, "mTime:J"},
    {104, 0, "RequestExtension", 1, "mAction:I mValue:I"},
    {105, 0, "ResponseExtension", 1, "mAction:I mValue:I mExtensionCid:I"},
    {106, 0, "RequestCtrl", 3, "mAction:I mCid:I"},
    {107, 0, "ResponseCtrl", 1, "mAction:I mValue:I"},
    {108, 0, "IndicationCtrl", 1, "mAction:I mCid:I"},
    {110, 0, "RequestNotification", 3, "mAction:I mValue:I"},
    {112, 0, "IndicationNotification", 1, "mAction:I mValue:I"},
    {114, 0, "IndicationKey", 1, "mAction:I mCode:I mTimestamp:J"},
    {115, 0, "IndicationTouch", 1, "mAction:I mTimestamp:J mX:I mY:I mKey:I"},
    {116, 0, "IndicationSwipe", 1, "mDirection:I mX:I mY:I mKey:I"},
    {117, 0, "RequestDeleteResource", 1, "mCidToDelete:I mCidType:I"},
    {124, 0, "DebugEvent", 1, "mAction:I mEventId:I mData:[B"},
    {125, 0, "RequestSensorData", 4, "mSensorType:I mMode:I mRate:I"},
    {126, 0, "ResponseSensorData", 1, "mStatus:I"},
    {127, 0, "IndicationSensorData", 1,
        "mSensorType:I mAccuracy:I mTimestamp:J mDataSize:I mData:[I"},
    {128, 0, "ConfirmationSensorData", 1, "mStatus:I"},
    {129, 0, "RequestVibration", 4, "mOnDuration:I mOffDuration:I mRepeats:I"},
    {130, 0, "RequestSyncTime", 1, ""},
    {131, 0, "IndicationOpenResource", 1, "mResourceId:I"},
    {132, 0, "ConfirmationOpenResource", 1, "mStatus:I"},
    {133, 0, "ControlMessageSetTimeZoneReq", 1, "mTimeZoneOffset:I"},
    {134, 0, "IndicationNotificationRead", 1, "mNotificationCid:I mRead:Z"},
    {135, 0, "RequestNotificationList", 1, "mExtensionCid:I"},
    {136, 0, "ResponseNotificationList", 1,
        "mExtensionCid:I mNotificationList:[IndicationNotificationRead"},
    {139, 0, "RequestWatchFace", 1, "mAction:I mValues:[I mTimestamp:I"},
    {140, 0, "ResponseWatchFace", 1, "mAction:I mResult:I mValues:[I"},
    {141, 0, "IndicationNotificationAllRead", 1, "mExtensionCid:I"},
    {142, 0, "RequestRender", 1,
        "mRenderConfigurations:[RenderConfig mType:I mTag:I mExtensionCid:I"},
    {143, 0, "IndicationWidget", 1, "mAction:I mExtensionCid:I mTag:I"},
    {144, 0, "IndicationWidgetTouch", 1,
        "mAction:I mTimestamp:J mX:I mY:I mTag:I mExtensionCid:I mKey:I"},
    {145, 0, "RequestDeleteResources", 1, "mCidRangeFirst:I mCidRangeLast:I"},
    {146, 0, "ResponseDeleteResources", 1, "mCidRangeFirst:I mCidRangeLast:I mStatus:I"},
    {149, 0, "IndicationWatchFace", 1, "mAction:I mCid:I"},
    {150, 0, "RequestWallpaper", 1, "mAction:I mWallpaperCid:I mThumbnailCid:I mTimestamp:I"},
    {151, 0, "ResponseWallpaper", 1, "mAction:I mResult:I mValues:[I"},
    {152, 0, "IndicationWallpaper", 1, "mAction:I mCid:I"},
    {153, 0, "RequestSortingApps", 1, "mAction:I mAppsCids:[I"},
    {154, 0, "ResponseSortingApps", 1, "mAction:I mResult:I mCount:I mAppsCids:[I"},
    {155, 0, "IndicationSortingApps", 1, "mAction:I mAppCid:I"},
    {666, 0, "RequestForceCrash", 1, "mMagic:I"},

    {1, 1, "ResourceString", 2, "mFontCid:I mText:S mTextColor:I mTextSize:B mWidth:I "
        "mHeight:I mTextHAlignment:I mTextVAlignment:I"},
    {1, 2, "ResourceMasterString", 2, "mViewWindowLeft:I mViewWindowTop:I mViewWindowRight:I "
        "mViewWindowBottom:I mVirtualWindowLeft:I mVirtualWindowTop:I mVirtualWindowRight:I "
        "mVirtualWindowBottom:I mStringCids:[I mBackgroundColor:I"},
    {1, 4, "ResourceScreen", 2, "mCids:[I"},
    {1, 5, "ResourceMasterScreen", 2, "mScreenBoxLeft:I mScreenBoxTop:I mScreenBoxRight:I "
        "mScreenBoxBottom:I mScreens:" SUBCIDS " mMaster:ResourceScreen "
        "mKeepPreviousMasterResult:Z mIsTouchUpdatable:Z"},
    {1, 6, "ResourceCompressedImage", 2,
        "mFlags:I mCompressType:I mColorType:I mData:[B mWidth:I mHeight:I"},
    {1, 7, "ResourceNotification", 2, "mReadStatus:Z mPersonal:Z mTimeStamp:J "
        "mFields:[ResourceNotificationDataMap mLocalization:I mNotificationExtensionCid:I "
        "mSubScreens:" SUBCIDS " mOnlineMenuCid:I mOnlineMenuScreens:" SUBCIDS " "
        "mOfflineMenuCid:I mOfflineMenuScreens:" SUBCIDS},
    {1, 8, "ResourceWallpaper", 2, "mWallpaperCid:I mThumbnailCid:I"},
    {1, 10, "ResourcePositionShifter", 2, "mX:I mY:I mResourceCid:I"},
    {1, 11, "ResourceExtension", 2, "mNameCid:I mIconCid:I mIconOfflineCid:I mPriority:I "
        "mCapabilities:I mColor:I mShowOnHomeScreen:Z mRelativeCid:I mSupportedDrawingSpecs:I"},
    {1, 12, "ResourceFotaBlock", 2, "mData:[B"},
    {1, 13, "ResourceFotaFirmwareInfo", 2, "mCids:[I mCidCount:[I"},
    {1, 14, "ResourceBox", 2,
        "mBoxLeft:I mBoxTop:I mBoxRight:I mBoxBottom:I mFillColor:I mOutlineColor:I"},
    {1, 15, "ResourceControl", 2, "mTouchBoxLeft:I mTouchBoxTop:I mTouchBoxRight:I "
        "mTouchBoxBottom:I mOnlineTouchAction:ResourceTouchAction"},
    {1, 16, "ResourceAnimation", 2, "mType:I mDoneEvent:Z mFrames:[ResourceAnimationFrame"},
    {1, 17, "ResourceWatchFace", 2, "mPreviewImageCid:I "
        "mOfflineComponents:[ResourceWatchFaceComponent "
        "mLowPowerComponents:[ResourceWatchFaceComponent "
        "mNormalComponents:[ResourceWatchFaceComponent"},
    {1, 18, "ResourceClock", 2,
        "mLowPowerClockItems:[ResourceClockItem mNormalClockItems:[ResourceClockItem"},

    {0, 0, "ResourceSubCid", 0, "mResourceCid:I mScreenBoxLeft:I mScreenBoxTop:I "
        "mScreenBoxRight:I mScreenBoxBottom:I mIsScreenOpaque:Z"},
    {0, 0, "ResourceNotificationDataMap", 0, "mKey:I mValue:I"},
    {0, 0, "ResourceAnimationFrame", 0, "mScreenCid:I mLeft:I mTop:I mDuration:I"},
    {0, 0, "ResourceWatchFaceComponent", 0, "mWidgetCid:I mWidgetTag:I mScreenBoxLeft:I "
        "mScreenBoxTop:I mScreenBoxRight:I mScreenBoxBottom:I"},
    {0, 0, "ResourceClockItem", 0, "mCid:I mType:I mGroupAlignmentHorizontal:I "
        "mGroupAlignmentVertical:I mGroupBoxLeft:I mGroupBoxTop:I mGroupBoxRight:I "
        "mGroupBoxBottom:I mGroupItemCount:I mSpacing:I mGroupTimeOffset:I"},
    {0, 0, "RenderConfig", 3, "mDisplayCid:I mDisplayMode:I mUpdateInterval:I"},
    {0, 0, "ResourceTouchAction", 0, TOUCH},
    {0, 0, "ResourceTouchActionInformApplication", 0, TOUCH "mShortPressColor:I "
        "mLongPressColor:I mShortPressCid:I mLongPressCid:I mDetectShortPress:Z "
        "mDetectLongPress:Z"},
    {0, 0, "ResourceTouchActionMenu", 0, TOUCH "mScreens:[I mStartVisible:Z mUseSlideEffect:Z"},
    {0, 0, "ResourceTouchActionSwipe", 0, TOUCH "mSwipeType:I"},
    {0, 0, "ResourceTouchActionSwipeInformApplication", 0, TOUCH "mSwipeApplicationType:I"},
    {0, 0, "ResourceTouchActionSwipeToNewScreen", 0, TOUCH "mStartIndex:I mScreenAlignType:I "
        "mScreenElementPressType:I mDetectScreenElementShortPress:Z "
        "mDetectScreenElementLongPress:Z mDetectScreenElementMultiPress:Z "
        "mScreenElementBlockingPress:Z mScreenElementShortPressColor:I "
        "mScreenElementLongPressColor:I mScreens:[I mKeepCurrentIndex:Z mSwipeScreenType:I "
        "mTransitionType:I mTransitionConfirmation:I mListId:I mParentListId:I "
        "mDefaultItemCid:I"},
};
#define NCLASSES ((int) (sizeof(classes) / sizeof(classes[0])))

/* Global refs to the classes above, looked up once by the first Proto (through its loader). */
static jclass jclasses[NCLASSES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- byte buffers ---- */

typedef struct { unsigned char *p; size_t n, cap; int err; } wbuf;
typedef struct { const unsigned char *p; size_t n, pos; int err; } rbuf;

static void put(wbuf *w, uint64_t v, int bytes)
{
    if (w->n + bytes > w->cap) {
        size_t cap = w->cap ? w->cap * 2 : 256;
        unsigned char *p = realloc(w->p, cap);
        if (!p) { w->err = 1; return; }
        w->p = p;
        w->cap = cap;
        put(w, v, bytes);
        return;
    }
    for (int i = 0; i < bytes; i++) {
        w->p[w->n++] = (unsigned char) (v >> (8 * i));
    }
}

static uint64_t get(rbuf *r, int bytes)
{
    uint64_t v = 0;
    if (r->err || r->n - r->pos < (size_t) bytes) {
        r->err = 1;
        return 0;
    }
    for (int i = 0; i < bytes; i++) {
        v |= (uint64_t) r->p[r->pos++] << (8 * i);
    }
    return v;
}

/* A count that the remaining bytes can hold, each element taking at least unit bytes. */
static uint32_t get_count(rbuf *r, size_t unit)
{
    uint32_t count = (uint32_t) get(r, 4);
    if (count != NONE && (r->n - r->pos) / unit < count) {
        r->err = 1;
    }
    return r->err ? 0 : count;
}

/* ---- the class table ---- */

static int class_row(JNIEnv *env, jclass c)
{
    for (int i = 0; i < NCLASSES; i++) {
        if (jclasses[i] && (*env)->IsSameObject(env, c, jclasses[i])) {
            return i;
        }
    }
    return -1;
}

static int message_row(int type, int cidType)
{
    for (int i = 0; i < NCLASSES; i++) {
        if (classes[i].type == type && type && (type != TYPE_RESOURCE
                || classes[i].cidType == cidType)) {
            return i;
        }
    }
    return -1;
}

/* Walks "name:code" items; fills name and the JNI signature, returns the code or NULL at end. */
static const char *next_field(const char **spec, char *name, char *sig)
{
    const char *s = *spec, *code;
    size_t len;
    while (*s == ' ') s++;
    if (!*s) return NULL;
    len = strcspn(s, ":");
    memcpy(name, s, len);
    name[len] = 0;
    code = s + len + 1;
    len = strcspn(code, " ");
    *spec = code + len;
    if (code[0] == 'S') {
        strcpy(sig, "Ljava/lang/String;");
    } else if (len <= 2 && strchr("IJZB[", code[0])) {
        memcpy(sig, code, len);
        sig[len] = 0;
    } else {
        int arr = code[0] == '[';
        sprintf(sig, "%sL" P "%.*s;", arr ? "[" : "", (int) (len - arr), code + arr);
    }
    return code;
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return f;
}

/* ---- packing ---- */

static void put_fields(JNIEnv *env, wbuf *w, jobject obj, const char *spec);

static void put_head(JNIEnv *env, wbuf *w, jobject obj, const struct cls *k, int top)
{
    if (!k->type) return;
    if (top) put(w, k->type, 2);
    put(w, (uint32_t) (*env)->GetIntField(env, obj, field(env, obj, "messageId", "I")), 4);
    if (k->type == TYPE_RESOURCE) {
        if (top) put(w, k->cidType, 1);
        put(w, (uint32_t) (*env)->GetIntField(env, obj, field(env, obj, "cid", "I")), 4);
        put(w, (*env)->GetBooleanField(env, obj, field(env, obj, "onlyRenderOnce", "Z")), 1);
    }
}

static void put_object(JNIEnv *env, wbuf *w, jobject obj)
{
    jclass c;
    int row;
    if (!obj) {
        put(w, 0, 1);
        return;
    }
    c = (*env)->GetObjectClass(env, obj);
    row = class_row(env, c);
    (*env)->DeleteLocalRef(env, c);
    if (row < 0) {
        w->err = 1;
        return;
    }
    put(w, row + 1, 1);
    put_head(env, w, obj, &classes[row], 0);
    put_fields(env, w, obj, classes[row].fields);
}

static void put_fields(JNIEnv *env, wbuf *w, jobject obj, const char *spec)
{
    char name[64], sig[128];
    const char *code;
    while (!w->err && (code = next_field(&spec, name, sig))) {
        jfieldID f = field(env, obj, name, sig);
        jobject v;
        jsize n;
        if (!f) {
            w->err = 1;
            return;
        }
        switch (sig[0]) {
        case 'I': put(w, (uint32_t) (*env)->GetIntField(env, obj, f), 4); continue;
        case 'J': put(w, (uint64_t) (*env)->GetLongField(env, obj, f), 8); continue;
        case 'Z': put(w, (*env)->GetBooleanField(env, obj, f), 1); continue;
        case 'B': put(w, (uint8_t) (*env)->GetByteField(env, obj, f), 1); continue;
        }
        v = (*env)->GetObjectField(env, obj, f);
        if (sig[0] == 'L' && code[0] != 'S') {
            put_object(env, w, v);
        } else if (!v) {
            put(w, NONE, 4);
        } else if (code[0] == 'S') {
            const jchar *chars = (*env)->GetStringChars(env, v, NULL);
            n = (*env)->GetStringLength(env, v);
            put(w, (uint32_t) n, 4);
            for (jsize i = 0; i < n; i++) put(w, chars[i], 2);
            (*env)->ReleaseStringChars(env, v, chars);
        } else if (sig[1] == 'I' || sig[1] == 'B') {
            int isInt = sig[1] == 'I';
            void *e = (*env)->GetPrimitiveArrayCritical(env, v, NULL);
            n = (*env)->GetArrayLength(env, v);
            put(w, (uint32_t) n, 4);
            for (jsize i = 0; i < n; i++) {
                put(w, isInt ? (uint32_t) ((jint *) e)[i] : (uint8_t) ((jbyte *) e)[i],
                        isInt ? 4 : 1);
            }
            (*env)->ReleasePrimitiveArrayCritical(env, v, e, JNI_ABORT);
        } else {
            n = (*env)->GetArrayLength(env, v);
            put(w, (uint32_t) n, 4);
            for (jsize i = 0; i < n && !w->err; i++) {
                jobject e = (*env)->GetObjectArrayElement(env, v, i);
                put_object(env, w, e);
                (*env)->DeleteLocalRef(env, e);
            }
        }
        (*env)->DeleteLocalRef(env, v);
    }
}

/* ---- unpacking ---- */

static void get_fields(JNIEnv *env, rbuf *r, jobject obj, const char *spec);

/* Builds an object of classes[row]; msgId and cid go to the constructor. */
static jobject new_object(JNIEnv *env, rbuf *r, int row, jint msgId, jint cid, int renderOnce)
{
    const struct cls *k = &classes[row];
    static const char *ctors[] = {"()V", "(I)V", "(II)V", "(III)V", "(IIII)V"};
    jvalue args[4] = {{0}};
    jmethodID m;
    jobject obj;
    if (!jclasses[row]) return NULL;
    m = (*env)->GetMethodID(env, jclasses[row], "<init>", ctors[k->nargs]);
    if (!m) return NULL;
    args[0].i = k->type == TYPE_RESOURCE ? cid : msgId;
    args[1].i = k->type == TYPE_RESOURCE ? msgId : 0;
    obj = (*env)->NewObjectA(env, jclasses[row], m, args);
    if (!obj) return NULL;
    if (k->type == TYPE_RESOURCE) {
        (*env)->SetBooleanField(env, obj, field(env, obj, "onlyRenderOnce", "Z"),
                renderOnce != 0);
    }
    get_fields(env, r, obj, k->fields);
    if (r->err || (*env)->ExceptionCheck(env)) {
        (*env)->DeleteLocalRef(env, obj);
        return NULL;
    }
    return obj;
}

/* An object field or array element whose declared class is want. */
static jobject get_object(JNIEnv *env, rbuf *r, jclass want)
{
    int row = (int) get(r, 1) - 1;
    jint msgId = 0, cid = 0, renderOnce = 0;
    jobject obj;
    if (r->err || row < 0) return NULL;
    if (row >= NCLASSES || !jclasses[row]
            || !(*env)->IsAssignableFrom(env, jclasses[row], want)) {
        r->err = 1;
        return NULL;
    }
    if (classes[row].type) {
        msgId = (jint) get(r, 4);
        if (classes[row].type == TYPE_RESOURCE) {
            cid = (jint) get(r, 4);
            renderOnce = (jint) get(r, 1);
        }
    }
    if (r->err) return NULL;
    obj = new_object(env, r, row, msgId, cid, renderOnce);
    if (!obj) r->err = 1;
    return obj;
}

static void get_fields(JNIEnv *env, rbuf *r, jobject obj, const char *spec)
{
    char name[64], sig[128];
    const char *code;
    while (!r->err && (code = next_field(&spec, name, sig))) {
        jfieldID f = field(env, obj, name, sig);
        jobject v = NULL;
        jclass want = NULL;
        uint32_t n = NONE;
        if (!f) {
            r->err = 1;
            return;
        }
        switch (sig[0]) {
        case 'I': (*env)->SetIntField(env, obj, f, (jint) get(r, 4)); continue;
        case 'J': (*env)->SetLongField(env, obj, f, (jlong) get(r, 8)); continue;
        case 'Z': (*env)->SetBooleanField(env, obj, f, get(r, 1) != 0); continue;
        case 'B': (*env)->SetByteField(env, obj, f, (jbyte) get(r, 1)); continue;
        }
        if (code[0] != 'S' && code[0] != '[') {
            /* the declared class, from the signature "L...;" */
            sig[strlen(sig) - 1] = 0;
            want = (*env)->FindClass(env, sig + 1);
            if (!want) { r->err = 1; return; }
            v = get_object(env, r, want);
        } else if (code[0] == 'S') {
            n = get_count(r, 2);
            if (n != NONE && !r->err) {
                jchar *chars = malloc(n * sizeof(jchar) + 1);
                if (!chars) { r->err = 1; return; }
                for (uint32_t i = 0; i < n; i++) chars[i] = (jchar) get(r, 2);
                v = (*env)->NewString(env, chars, (jsize) n);
                free(chars);
            }
        } else if (sig[1] == 'I' || sig[1] == 'B') {
            int isInt = sig[1] == 'I';
            n = get_count(r, isInt ? 4 : 1);
            if (n != NONE && !r->err) {
                jint *e = isInt ? malloc(n * sizeof(jint) + 1) : NULL;
                for (uint32_t i = 0; e && i < n; i++) e[i] = (jint) get(r, 4);
                if (isInt && e) {
                    v = (*env)->NewIntArray(env, (jsize) n);
                    if (v) (*env)->SetIntArrayRegion(env, v, 0, (jsize) n, e);
                } else if (!isInt) {
                    v = (*env)->NewByteArray(env, (jsize) n);
                    if (v) (*env)->SetByteArrayRegion(env, v, 0, (jsize) n,
                            (const jbyte *) r->p + r->pos);
                    r->pos += n;
                }
                free(e);
            }
        } else {
            n = get_count(r, 1);
            if (n != NONE && !r->err) {
                sig[strlen(sig) - 1] = 0;
                want = (*env)->FindClass(env, sig + 2);
                v = want ? (*env)->NewObjectArray(env, (jsize) n, want, NULL) : NULL;
                for (uint32_t i = 0; v && i < n && !r->err; i++) {
                    jobject e = get_object(env, r, want);
                    (*env)->SetObjectArrayElement(env, v, (jsize) i, e);
                    if (e) (*env)->DeleteLocalRef(env, e);
                }
            }
        }
        if (n != NONE && !v) r->err = 1;
        if (!r->err) (*env)->SetObjectField(env, obj, f, v);
        if (v) (*env)->DeleteLocalRef(env, v);
        if (want) (*env)->DeleteLocalRef(env, want);
    }
}

/* One whole frame (len already checked against the buffer). */
static jobject unpack_frame(JNIEnv *env, const unsigned char *p, size_t len)
{
    rbuf r = {p, len, 4, 0};
    int type = (int) get(&r, 2), cidType = 0, renderOnce = 0, row;
    jint msgId = (jint) get(&r, 4), cid = 0;
    jobject obj;
    if (type == TYPE_RESOURCE) {
        cidType = (int) get(&r, 1);
        cid = (jint) get(&r, 4);
        renderOnce = (int) get(&r, 1);
    }
    row = message_row(type, cidType);
    if (r.err || row < 0) {
        LOG("cannot read frame of type %d/%d", type, cidType);
        return NULL;
    }
    obj = new_object(env, &r, row, msgId, cid, renderOnce);
    if (obj && (r.err || r.pos != len)) {
        (*env)->DeleteLocalRef(env, obj);
        obj = NULL;
    }
    LOG("unpacked %s msgId %d: %s", classes[row].name, msgId, obj ? "ok" : "bad");
    return obj;
}

/* ---- fragments, joined per Proto instance ---- */

typedef struct joiner {
    struct joiner *next;
    jweak self;
    unsigned char *buf;
    uint32_t total, got, msgId;
} joiner;

static joiner *joiners;

static joiner *find_joiner(JNIEnv *env, jobject self, int add)
{
    joiner *j, *free_one = NULL;
    pthread_mutex_lock(&lock);
    for (j = joiners; j; j = j->next) {
        if ((*env)->IsSameObject(env, j->self, self)) break;
        if (!free_one && (*env)->IsSameObject(env, j->self, NULL)) free_one = j;
    }
    if (!j && add) {
        j = free_one;
        if (j) {
            (*env)->DeleteWeakGlobalRef(env, j->self);
            free(j->buf);
        } else if ((j = malloc(sizeof(*j)))) {
            j->next = joiners;
            joiners = j;
        }
        if (j) {
            j->self = (*env)->NewWeakGlobalRef(env, self);
            j->buf = NULL;
            j->total = j->got = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    return j;
}

static jobject join_fragment(JNIEnv *env, jobject self, const unsigned char *p, size_t len)
{
    rbuf r = {p, len, 6, 0};
    uint32_t msgId = (uint32_t) get(&r, 4), total = (uint32_t) get(&r, 4);
    uint32_t offset = (uint32_t) get(&r, 4), n = (uint32_t) (len - FRAGMENT_HEAD);
    joiner *j = find_joiner(env, self, 1);
    jobject obj = NULL;
    if (!j || r.err) return NULL;
    if (offset == 0) {
        free(j->buf);
        j->buf = total > MAX_FRAME && total <= MAX_MESSAGE ? malloc(total) : NULL;
        j->total = total;
        j->got = 0;
        j->msgId = msgId;
    }
    if (!j->buf || offset != j->got || total != j->total || msgId != j->msgId
            || n > total - offset) {
        LOG("dropping fragment of msgId %u at %u", msgId, offset);
        free(j->buf);
        j->buf = NULL;
        return NULL;
    }
    memcpy(j->buf + offset, p + FRAGMENT_HEAD, n);
    j->got += n;
    if (j->got == total) {
        rbuf whole = {j->buf, total, 0, 0};
        if (get(&whole, 4) == total) obj = unpack_frame(env, j->buf, total);
        free(j->buf);
        j->buf = NULL;
    }
    return obj;
}

/* ---- JNI entry points ---- */

JNIEXPORT void JNICALL
Java_com_velnenor_smartconnect_hostapp_protocol_Proto_init(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    for (int i = 0; i < NCLASSES; i++) {
        if (!jclasses[i]) {
            char name[128];
            jclass c;
            snprintf(name, sizeof(name), P "%s", classes[i].name);
            c = (*env)->FindClass(env, name);
            if (c) {
                jclasses[i] = (*env)->NewGlobalRef(env, c);
                (*env)->DeleteLocalRef(env, c);
            } else {
                (*env)->ExceptionClear(env);
                LOG("class %s not found", name);
            }
        }
    }
    pthread_mutex_unlock(&lock);
    find_joiner(env, self, 1);
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *p, size_t n)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize) n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (const jbyte *) p);
    return a;
}

JNIEXPORT jobjectArray JNICALL
Java_com_velnenor_smartconnect_hostapp_protocol_Proto_pack(JNIEnv *env, jobject self, jobject msg)
{
    wbuf w = {NULL, 0, 0, 0};
    jobjectArray frames = NULL;
    int row, type, cidType = 0;
    (void) self;
    if (!msg) return NULL;
    type = (*env)->GetIntField(env, msg, field(env, msg, "type", "I"));
    if (type == TYPE_RESOURCE) {
        cidType = (*env)->GetIntField(env, msg, field(env, msg, "cidType", "I"));
    }
    row = message_row(type, cidType);
    if (row < 0 || !jclasses[row] || !(*env)->IsInstanceOf(env, msg, jclasses[row])) {
        w.err = 1;
    } else {
        put(&w, 0, 4);
        put_head(env, &w, msg, &classes[row], 1);
        put_fields(env, &w, msg, classes[row].fields);
    }
    if (!w.err && !(*env)->ExceptionCheck(env) && w.n <= MAX_MESSAGE) {
        uint32_t total = (uint32_t) w.n, chunk = MAX_FRAME - FRAGMENT_HEAD;
        uint32_t count = total <= MAX_FRAME ? 1 : (total + chunk - 1) / chunk;
        uint32_t msgId = (uint32_t) (*env)->GetIntField(env, msg,
                field(env, msg, "messageId", "I"));
        jclass bytes = (*env)->FindClass(env, "[B");
        for (int i = 0; i < 4; i++) w.p[i] = (unsigned char) (total >> (8 * i));
        frames = bytes ? (*env)->NewObjectArray(env, (jsize) count, bytes, NULL) : NULL;
        for (uint32_t i = 0; frames && i < count; i++) {
            unsigned char frame[MAX_FRAME];
            wbuf f = {frame, 0, sizeof(frame), 0};
            uint32_t offset = i * chunk, n = total - offset < chunk ? total - offset : chunk;
            jbyteArray a;
            if (count == 1) {
                a = new_bytes(env, w.p, total);
            } else {
                put(&f, FRAGMENT_HEAD + n, 4);
                put(&f, TYPE_MESSAGE_FRAGMENT, 2);
                put(&f, msgId, 4);
                put(&f, total, 4);
                put(&f, offset, 4);
                memcpy(frame + FRAGMENT_HEAD, w.p + offset, n);
                a = new_bytes(env, frame, FRAGMENT_HEAD + n);
            }
            if (!a) break;
            (*env)->SetObjectArrayElement(env, frames, (jsize) i, a);
            (*env)->DeleteLocalRef(env, a);
        }
        LOG("packed type %d/%d msgId %u: %u bytes in %u frames", type, cidType, msgId, total,
                count);
    } else {
        LOG("cannot pack type %d/%d", type, cidType);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        frames = NULL;
    }
    free(w.p);
    return frames;
}

JNIEXPORT jobject JNICALL
Java_com_velnenor_smartconnect_hostapp_protocol_Proto_unpack(JNIEnv *env, jobject self,
        jbyteArray msg)
{
    unsigned char buf[MAX_FRAME];
    jsize avail = msg ? (*env)->GetArrayLength(env, msg) : 0;
    uint32_t len;
    jobject obj = NULL;
    if (avail < 6) return NULL;
    (*env)->GetByteArrayRegion(env, msg, 0, 4, (jbyte *) buf);
    len = buf[0] | buf[1] << 8 | buf[2] << 16 | (uint32_t) buf[3] << 24;
    if (len < 6 || len > MAX_FRAME || len > (uint32_t) avail) {
        LOG("bad frame length %u", len);
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, msg, 0, (jsize) len, (jbyte *) buf);
    if ((buf[4] | buf[5] << 8) == TYPE_MESSAGE_FRAGMENT) {
        obj = len > FRAGMENT_HEAD ? join_fragment(env, self, buf, len) : NULL;
    } else {
        obj = unpack_frame(env, buf, len);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        obj = NULL;
    }
    return obj;
}

/*
 * The fixed cids of the accessory's own widgets, watch faces and wallpapers, one per
 * NativeCids.CidKey in declaration order. All lie below CidProvider.CID_MIN_VALUE (0x00100000),
 * where CidProviderImpl starts handing out cids.
 */
static const jint native_cids[] = {
    /* widget extensions: clock, notifications, system info, alarms */
    0x00010001, 0x00010002, 0x00010003, 0x00010004,
    /* widget tags: clock (12), notifications (2), system info (3), alarms (1) */
    0x00011001, 0x00011002, 0x00011003, 0x00011004, 0x00011005, 0x00011006,
    0x00011007, 0x00011008, 0x00011009, 0x0001100A, 0x0001100B, 0x0001100C,
    0x00012001, 0x00012002,
    0x00013001, 0x00013002, 0x00013003,
    0x00014001,
    /* standby apps (watch faces) */
    0x00020001, 0x00020002, 0x00020003, 0x00020004, 0x00020005, 0x00020006, 0x00020007,
    0x00020008, 0x00020009, 0x0002000A, 0x0002000B, 0x0002000C, 0x0002000D, 0x0002000E,
    /* wallpapers 00-06 */
    0x00030000, 0x00030001, 0x00030002, 0x00030003, 0x00030004, 0x00030005, 0x00030006,
};

JNIEXPORT jintArray JNICALL
Java_com_velnenor_smartconnect_hostapp_protocol_NativeCids_getNativeCids(JNIEnv *env, jclass cls)
{
    jsize n = (jsize) (sizeof(native_cids) / sizeof(native_cids[0]));
    jintArray a = (*env)->NewIntArray(env, n);
    (void) cls;
    if (a) (*env)->SetIntArrayRegion(env, a, 0, n, native_cids);
    return a;
}

JNIEXPORT void JNICALL
Java_com_velnenor_smartconnect_hostapp_Dbg_setDebugLogsEnabled(JNIEnv *env, jclass cls, jboolean enable)
{
    (void) env;
    (void) cls;
    debug_logs = enable;
}
