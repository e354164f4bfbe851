/*
 * Shows a form titled and filled from Strings.labels, with a single exit command; pressing that
 * command returns to the menu through the shared canvas.
 */
package valvafen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class InfoScreen extends Form
              implements CommandListener
{


    StringItem statusItem;

    //construtor
    public InfoScreen()
    {
        super( Strings.labels[ 19 ] );
        buildForm();
    }

    //constroi o formulario
    private void buildForm()
    {
        // The two newlines leave blank space after the text.
        statusItem = new StringItem("",Strings.labels[ 20 ] + '\n' + '\n');
        setCommandListener(this);
        addCommand(new Command( Strings.labels[ 21 ] ,Command.EXIT,2));
        append(statusItem);
    }

// implementacao do metodo de CommandListener
    public final void commandAction( Command command, Displayable displayable )
    { // retorna ao menu
        // Which command fired is not checked; any command on this form goes back to the menu.
        Valvafen.canvas.returnToMenu();
    }

}
