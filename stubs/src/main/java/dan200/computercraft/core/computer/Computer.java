// Stand-in for CC: Tweaked: a computer (here only its API environment, which holds its file system), written from this project's calls; not the real API.
package dan200.computercraft.core.computer;

public class Computer {
    private final dan200.computercraft.core.apis.IAPIEnvironment apiEnvironment;

    protected Computer(dan200.computercraft.core.apis.IAPIEnvironment apiEnvironment) {
        this.apiEnvironment = apiEnvironment;
    }

    public dan200.computercraft.core.apis.IAPIEnvironment getAPIEnvironment() {
        return apiEnvironment;
    }
}
