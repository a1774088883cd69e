import QtQuick 2.0
import "controls" as Controls
pragma Singleton

// The main window
Rectangle {
id:window
    width: 200; height : 100
  default property alias content: label.children
    readonly property list<State> modes: [ State { name: "on" }, State { name: "off" } ]
    signal clicked(int x, int y)
    function add(a, b) { var s = a+b; return s }
    NumberAnimation on x { to: 50 }
    Text { id: label; text: "count: " + window.width } /* label */
}
