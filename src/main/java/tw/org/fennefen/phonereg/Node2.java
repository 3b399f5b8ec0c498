/*
 * Singly linked node holding a value, an int index and the following node.
 */
package tw.org.fennefen.phonereg;

class Node2 {
	Object value;
	int index;
	Node2 next;
}
