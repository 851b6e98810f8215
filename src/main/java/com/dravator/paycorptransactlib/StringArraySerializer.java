/*
 * A string list that ksoap2 can serialize as a KvmSerializable, with each element exposed as a
 * property named string.
 */
package com.dravator.paycorptransactlib;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class StringArraySerializer extends Vector<String> implements KvmSerializable{

    String namespace="http://schemas.microsoft.com/2003/10/Serialization/Arrays";

    public StringArraySerializer() {
        super();
    }

    @Override
    public Object getProperty(int i) {
        return this.get(i);
    }

    @Override
    public int getPropertyCount() {
        return this.size();
    }


    @Override
    public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
        propertyInfo.setName("string");
        propertyInfo.type =PropertyInfo.STRING_CLASS;
    }

    @Override
    public void setProperty(int i, Object o) {
        // The index is ignored: each value's toString is appended, so values land in the order
        // they arrive, and a null value throws.
        this.add(o.toString());
    }
}
