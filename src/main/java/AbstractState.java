/**
 * Abstract class with no fields or methods, extended by nothing shown here.
 */
abstract class AbstractState {
}
