// Stand-in for the host platform's multi-reference value: rows carrying "fbasedataid".
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
}
