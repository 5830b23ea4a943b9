// Stand-in for ksoap2's KvmSerializable (ksoap2 is served by no registry here): only the
// members that VectorByte implements.
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {
    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
