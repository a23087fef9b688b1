/** Second name of the central class {@link Game}: its static members are reached as GameState.x. */
final class GameState extends Game {
}
