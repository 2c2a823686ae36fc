/*
 * Application subclass holding one mutable integer that starts at zero.
 */
import android.app.Application

class GlobalVariable : Application() {
    var viewOrEmail: Int = 0
}
