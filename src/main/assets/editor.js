// The app's side of the editor page: the bridge script (Office.bridge) calls editor(...) to
// drive the editor pack loaded in the page.
//   editor('ready', ext)               a new blank document of that type
//   editor('open', ext, name, base64)  loads the given file
//   editor('export', ext)              resolves to the base64 of the current document
async function editor(action, ext, name, data) {
    const pack = window.officePack;
    if (!pack) throw Error('Редактор не загружен');
    if (action === 'ready') return pack.create(ext);
    if (action === 'open') return pack.open(ext, name, Uint8Array.from(atob(data), c => c.charCodeAt(0)));
    if (action === 'export') {
        const url = await new Promise((ok, no) => {
            const reader = new FileReader();
            reader.onload = () => ok(reader.result);
            reader.onerror = no;
            reader.readAsDataURL(new Blob([pack.save(ext)]));
        });
        return url.split(',')[1];
    }
    throw Error('Неизвестное действие ' + action);
}
