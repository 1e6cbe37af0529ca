/*
 * STAND-IN for a framework SDK (see ../README.txt): a component draws its "html" (and a "title"
 * heading when it has one) into a DIV element.
 */
Ext.define('Ext.Component', {
    extend: 'Ext.Base',

    html: '',

    render: function (parentEl) {
        var doc = Ext.global.document;
        this.el = doc.createElement('div');
        this.el.className = this.cls || '';
        if (this.title) {
            var heading = doc.createElement('h1');
            heading.textContent = this.title;
            this.el.appendChild(heading);
        }
        if (this.html) {
            var body = doc.createElement('div');
            body.innerHTML = this.html;
            this.el.appendChild(body);
        }
        parentEl.appendChild(this.el);
        return this.el;
    }
});
