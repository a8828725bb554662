/**
 * An order the player carries out on the target (Enemy.execute): the skill it uses.
 */
public final class Command {
    /** The skill the order uses; 0 the plain attack. */
    int skillId;

    Command(int skillId) {
        this.skillId = skillId;
    }

    /** The plain attack on the target. */
    static Command attack() {
        return new Command(0);
    }
}
