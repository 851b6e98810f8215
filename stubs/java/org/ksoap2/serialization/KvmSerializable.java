/*
 * Stand-in for org.ksoap2.serialization.KvmSerializable (SOAP client library the project imports;
 * not on Maven Central). An object that exposes its fields as indexed properties.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
