// Stand-in for the web office editor pack (the pack server's, outside code, not rebuilt here).
// It does only what the app's editor.js calls: hold the opened document, make a blank one of a
// type from the pack's blank.<ext>, and give the current one back.
window.officePack = {
    doc: null,
    async create(ext) {
        const response = await fetch('../blank.' + ext);
        if (!response.ok) throw Error('Нет шаблона ' + ext);
        this.open(ext, 'Новый.' + ext, new Uint8Array(await response.arrayBuffer()));
    },
    open(ext, name, bytes) {
        this.doc = {ext, name, bytes};
        document.getElementById('name').textContent = name + ' · ' + bytes.length + ' байт';
    },
    save(ext) {
        if (!this.doc || this.doc.ext !== ext) throw Error('Нет документа');
        return this.doc.bytes;
    }
};
