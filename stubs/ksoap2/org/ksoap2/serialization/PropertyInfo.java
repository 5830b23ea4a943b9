// Stand-in for ksoap2's PropertyInfo (ksoap2 is served by no registry here): the name and
// type that a KvmSerializable gives for one of its properties.
package org.ksoap2.serialization;

public class PropertyInfo {
    public String name;
    public Object type;
}
