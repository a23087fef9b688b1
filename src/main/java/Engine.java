/** Third name of the central class {@link Game}: its static members are reached as Engine.x. */
final class Engine extends Game {
}
