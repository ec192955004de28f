/*
 * Stand-in for the native library ConfigurationExportJNI, which reads the Windows registry for
 * 036's com.torberel.portal.security.usermanagement.ConfigurationExport. Here a plain text file
 * stands for the registry's local machine part; the system property
 * ConfigurationExportJNI.registry names it. "[key path]" lines open a key, "name=value" lines are
 * its values, lines starting with ';' are comments (stubs/src/main/resources/windows-registry.ini).
 * The current configuration and project are the values "Current Configuration" and
 * "Current Project" of the key SOFTWARE\SAPPortals\User Management; getStringValue and
 * getMultiValuedString read below that configuration's key, ...\Configurations\<configuration>.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define UM_KEY "SOFTWARE\\SAPPortals\\User Management"
#define LINE 4096

/*
 * Looks up the key "key" in the registry file. With a name, copies that value into value and
 * answers 1 if there is one; without, puts every value of the key into props and answers 1 if
 * the key is there.
 */
static int scan(JNIEnv *env, const char *key, const char *name, char *value, jobject props)
{
    char line[LINE];
    int inKey = 0, found = 0;
    FILE *file = NULL;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, sys, getProperty,
        (*env)->NewStringUTF(env, "ConfigurationExportJNI.registry"));
    if (path != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
        file = fopen(chars, "r");
        (*env)->ReleaseStringUTFChars(env, path, chars);
    }
    if (file == NULL) {
        fprintf(stderr, "ConfigurationExportJNI: no registry file (system property ConfigurationExportJNI.registry)\n");
        return 0;
    }
    while (!(found && name != NULL) && fgets(line, sizeof line, file) != NULL) {
        char *eq;
        line[strcspn(line, "\r\n")] = '\0';
        if (line[0] == '[') {
            line[strcspn(line, "]")] = '\0';
            inKey = strcmp(line + 1, key) == 0;
            found |= inKey && name == NULL;
        } else if (inKey && line[0] != ';' && (eq = strchr(line, '=')) != NULL) {
            *eq = '\0';
            if (name == NULL) {
                jmethodID setProperty = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, props), "setProperty",
                    "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;");
                (*env)->CallObjectMethod(env, props, setProperty, (*env)->NewStringUTF(env, line),
                    (*env)->NewStringUTF(env, eq + 1));
            } else if (strcmp(line, name) == 0) {
                strcpy(value, eq + 1);
                found = 1;
            }
        }
    }
    fclose(file);
    return found;
}

/* The value as a Java string, or NULL. */
static jstring regValue(JNIEnv *env, const char *key, const char *name)
{
    char value[LINE];
    return scan(env, key, name, value, NULL) ? (*env)->NewStringUTF(env, value) : NULL;
}

/* The current configuration's key, with sub (if any) below it. */
static void configKey(JNIEnv *env, const char *sub, char *key)
{
    char config[LINE] = "";
    scan(env, UM_KEY, "Current Configuration", config, NULL);
    snprintf(key, LINE, "%s\\Configurations\\%s%s%s", UM_KEY, config, sub ? "\\" : "", sub ? sub : "");
}

JNIEXPORT void JNICALL Java_com_torberel_portal_security_usermanagement_ConfigurationExport_setProjectAndConfig(
    JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->SetObjectField(env, self, (*env)->GetFieldID(env, cls, "strCurrentConfig", "Ljava/lang/String;"),
        regValue(env, UM_KEY, "Current Configuration"));
    (*env)->SetObjectField(env, self, (*env)->GetFieldID(env, cls, "strCurrentProject", "Ljava/lang/String;"),
        regValue(env, UM_KEY, "Current Project"));
}

JNIEXPORT jstring JNICALL Java_com_torberel_portal_security_usermanagement_ConfigurationExport_getStringValue(
    JNIEnv *env, jobject self, jstring name)
{
    char key[LINE];
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    jstring value;
    configKey(env, NULL, key);
    value = regValue(env, key, chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return value;
}

JNIEXPORT jobject JNICALL Java_com_torberel_portal_security_usermanagement_ConfigurationExport_getMultiValuedString(
    JNIEnv *env, jobject self, jstring section)
{
    char key[LINE];
    const char *chars = (*env)->GetStringUTFChars(env, section, NULL);
    jclass cls = (*env)->FindClass(env, "java/util/Properties");
    jobject props = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    configKey(env, chars, key);
    (*env)->ReleaseStringUTFChars(env, section, chars);
    return scan(env, key, NULL, NULL, props) ? props : NULL;
}

/* section names the registry's part: only "Local" (the local machine) is in the file. */
JNIEXPORT jstring JNICALL Java_com_torberel_portal_security_usermanagement_ConfigurationExport_getRegValue(
    JNIEnv *env, jobject self, jstring path, jstring name, jstring section)
{
    const char *pathChars = (*env)->GetStringUTFChars(env, path, NULL);
    const char *nameChars = (*env)->GetStringUTFChars(env, name, NULL);
    const char *sectionChars = (*env)->GetStringUTFChars(env, section, NULL);
    jstring value = strcmp(sectionChars, "Local") == 0 ? regValue(env, pathChars, nameChars) : NULL;
    (*env)->ReleaseStringUTFChars(env, path, pathChars);
    (*env)->ReleaseStringUTFChars(env, name, nameChars);
    (*env)->ReleaseStringUTFChars(env, section, sectionChars);
    return value;
}
