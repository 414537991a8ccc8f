/*
 * Deserializes objects while checking each class named in the stream before it is loaded. A fixed
 * set of class names is always refused, then a configurable blacklist from
 * SerializationConfigFactory is consulted. ObjectInputStream calls resolveClass for each class
 * descriptor it reads, so a refusal stops the read with a SecurityException.
 */
package kd.bos.orm.query;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.config.ORMConfig;
import kd.bos.serializer.SerializationBlacklistConfig;
import kd.bos.serializer.SerializationConfigFactory;

class SecureObjectInputStream extends ObjectInputStream {
    private static final Set<String> HARD_BLACKLIST ;

    static {
        Set<String> set = new HashSet<>();
        set.add("java.security.SignedObject");
        set.add("javax.crypto.SealedObject");
        set.add("java.rmi.MarshalledObject");
        set.add("java.io.ObjectInputStream");
        set.add("java.io.ObjectStreamClass");
        set.add("sun.reflect.annotation.AnnotationInvocationHandler");
        HARD_BLACKLIST = Collections.unmodifiableSet(set);
    }

    private SerializationBlacklistConfig blackList;
    /**
     * Field initializers run after super(in) and before the constructor body, so this value is
     * already set when getBlacklistConfig is called.
     */
    private boolean strictMode = ORMConfig.QFILTER_SERIALIZE_CHECKLIST_STRICTMODE.getBoolean();

    public SecureObjectInputStream(InputStream in) throws IOException {
        super(in);
        blackList = SerializationConfigFactory.getBlacklistConfig(strictMode);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String className = desc.getName();
        if (HARD_BLACKLIST.contains(className)) {//硬编码黑名单处理
            throw new SecurityException("QFilter value does not support this type: " + className);
        }

        // Classes on the exclusion list skip both blacklist checks, but the fixed set above is
        // checked first and still applies to them.
        if (blackList.isBlacklistExclude(className))
            return super.resolveClass(desc);

        //检查类名是否在黑名单中
        if (blackList.isBlacklist(className)) {
            throw new SecurityException("Blacklisted class detected: " + className);
        }

        // The loaded class is checked again, so the blacklist can match on the Class itself and
        // not only on its name.
        Class<?> clazz = super.resolveClass(desc);
        if (blackList.isBlacklist(clazz)) {
            throw new SecurityException("Blacklisted class detected: " + className);
        }
        return clazz;
    }
}
