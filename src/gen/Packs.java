// Placeholder: the pack generator is written under its own issue.
public class Packs {
    public static void main(String[] args) {
    }
}
