// Stand-in for a type from outside code that no registry serves here: the app only declares
// a field of this type and sets it to null, so it is an empty class.
package c.g;

public class c_2 {
}
