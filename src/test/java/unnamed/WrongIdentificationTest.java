/*
 * Installs a sample definition whose identification line is changed. It starts the MIDlet and
 * waits for it to end, then undoes the install.
 */
package unnamed;

import java.io.File;

import org.junit.Test;

public class WrongIdentificationTest {
    @Test
    public void aDefinitionWithAWrongIdentificationLineEndsTheMIDlet() throws Exception {
        SampleWriter writer = SampleWriter.sample();
        writer.identification = "Some other file";
        File folder = Emulator.definition(writer);
        try {
            Emulator.start(null);
            Emulator.waitFor(Emulator::ended);
        } finally {
            Emulator.undo(folder);
        }
    }
}
