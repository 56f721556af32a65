// GameCanvas's static block makes one Preloader, and nothing reads it.
final class Preloader {
}
