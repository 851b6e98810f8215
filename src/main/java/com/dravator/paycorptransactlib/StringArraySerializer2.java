/*
 * An ArrayList-based ksoap2 string array wrapper whose properties also carry the serialization
 * arrays namespace.
 */
package com.dravator.paycorptransactlib;

import java.util.ArrayList;
import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class StringArraySerializer2 extends ArrayList<String> implements KvmSerializable {
    final String namespace = "http://schemas.microsoft.com/2003/10/Serialization/Arrays";

    public StringArraySerializer2() {
        super();
    }

    @Override
    public Object getProperty(int i) {
        // An empty list returns null for any index, while a non-empty list still throws for an
        // index out of range.
        if (this.size() > 0)
            return this.get(i);
        else return null;
    }

    @Override
    public int getPropertyCount() {
        return this.size();
    }

    @Override
    public void setProperty(int i, Object o) {
        // Replaces an existing slot, so the index must already exist; this never grows the list.
        this.set(i, (String) o);
    }

    @Override
    public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
        propertyInfo.setName("string");
        propertyInfo.type = PropertyInfo.STRING_CLASS;
        propertyInfo.setNamespace(namespace);
    }
}
