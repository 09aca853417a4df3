// Stand-in for vCenter (a host that no registry serves), built on govmomi's simulator and its
// VPX model. See README, "Stand-ins". It differs from the plain simulator where the CIS VM jobs
// need it:
//   - SOAP answers leave out the elements that vijava 5.1 does not know, and name value types
//     with xsi:type;
//   - a powered-on VM reports its guest tools running, a powered-off one not running;
//   - guest operations (start a program, upload a file, delete a file) act on the folder
//     <guest folder>/<VM name>, which stands for the VM's guest;
//   - RenameSnapshot renames the snapshot in the VM's snapshot tree;
//   - removing the current snapshot when it is a root leaves no current snapshot.
//
// It prints the file of its certificate, which vijava's clients must trust.
//
// Usage: vcsim <address host:port> <user> <password> <guest folder>
package main

import (
	"bytes"
	"crypto/tls"
	"encoding/xml"
	"fmt"
	"io/ioutil"
	"log"
	"net/http"
	"net/http/httptest"
	"net/url"
	"os"
	"os/exec"
	"path/filepath"
	"regexp"
	"strings"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

const uploadPrefix = "/cisGuestFile/"

// unknownElements are the elements of vSphere versions after 5.1 on which vijava fails
const unknownElements = `datastoreNamespaceManager|overheadMemoryManager|certificateManager|ioFilterManager|` +
	`vStorageObjectManager|hostSpecManager|cryptoManager|healthUpdateManager|failoverClusterConfigurator|` +
	`failoverClusterManager|graphicsMemorySizeInKB|filterEnable`

var unknownToVijava = regexp.MustCompile(`(?s)<(` + unknownElements + `)\b[^>]*?(/>|>.*?</\w*:?(?:` + unknownElements + `)>)`)

var referenceType = regexp.MustCompile(`xsi:type="ManagedObjectReference" type="([^"]*)"`)

var guestRoot string

func guestPath(vm *simulator.VirtualMachine, path string) string {
	return filepath.Join(guestRoot, vm.Name, filepath.FromSlash(path))
}

type fileManager struct {
	mo.GuestFileManager
}

func (m *fileManager) InitiateFileTransferToGuest(ctx *simulator.Context, req *types.InitiateFileTransferToGuest) soap.HasFault {
	vm := ctx.Map.Get(req.Vm).(*simulator.VirtualMachine)
	u := url.URL{Scheme: "https", Host: "*", Path: uploadPrefix + vm.Name + "/" + strings.TrimPrefix(req.GuestFilePath, "/")}
	return &methods.InitiateFileTransferToGuestBody{Res: &types.InitiateFileTransferToGuestResponse{Returnval: u.String()}}
}

func (m *fileManager) DeleteFileInGuest(ctx *simulator.Context, req *types.DeleteFileInGuest) soap.HasFault {
	vm := ctx.Map.Get(req.Vm).(*simulator.VirtualMachine)
	body := new(methods.DeleteFileInGuestBody)
	if err := os.Remove(guestPath(vm, req.FilePath)); err != nil {
		body.Fault_ = simulator.Fault(err.Error(), &types.FileNotFound{FileFault: types.FileFault{File: req.FilePath}})
		return body
	}
	body.Res = new(types.DeleteFileInGuestResponse)
	return body
}

type processManager struct {
	mo.GuestProcessManager
}

func (m *processManager) StartProgramInGuest(ctx *simulator.Context, req *types.StartProgramInGuest) soap.HasFault {
	vm := ctx.Map.Get(req.Vm).(*simulator.VirtualMachine)
	body := new(methods.StartProgramInGuestBody)
	dir := guestPath(vm, "")
	_ = os.MkdirAll(dir, 0755)
	cmd := exec.Command("/bin/sh", "-c", req.Spec.GetGuestProgramSpec().ProgramPath+" "+req.Spec.GetGuestProgramSpec().Arguments)
	cmd.Dir = dir
	if err := cmd.Start(); err != nil {
		body.Fault_ = simulator.Fault(err.Error(), &types.FileNotFound{FileFault: types.FileFault{File: req.Spec.GetGuestProgramSpec().ProgramPath}})
		return body
	}
	go cmd.Wait()
	body.Res = &types.StartProgramInGuestResponse{Returnval: int64(cmd.Process.Pid)}
	return body
}

// upload takes the PUT to the URL that InitiateFileTransferToGuest returned
func upload(w http.ResponseWriter, r *http.Request) {
	parts := strings.SplitN(strings.TrimPrefix(r.URL.Path, uploadPrefix), "/", 2)
	if r.Method != http.MethodPut || len(parts) != 2 || strings.Contains(parts[1], "..") {
		http.Error(w, "bad upload", http.StatusBadRequest)
		return
	}
	target := filepath.Join(guestRoot, parts[0], filepath.FromSlash(parts[1]))
	_ = os.MkdirAll(filepath.Dir(target), 0755)
	data, err := ioutil.ReadAll(r.Body)
	if err == nil {
		err = ioutil.WriteFile(target, data, 0644)
	}
	if err != nil {
		http.Error(w, err.Error(), http.StatusInternalServerError)
	}
}

type snapshotRequest struct {
	Body struct {
		Rename *struct {
			This        string `xml:"_this"`
			Name        string `xml:"name"`
			Description string `xml:"description"`
		} `xml:"RenameSnapshot"`
		Remove *struct {
			This string `xml:"_this"`
		} `xml:"RemoveSnapshot_Task"`
	} `xml:"Body"`
}

func eachSnapshotInfo(change func(info *types.VirtualMachineSnapshotInfo)) {
	for _, e := range simulator.Map.All("VirtualMachine") {
		vm := e.(*simulator.VirtualMachine)
		simulator.Map.WithLock(vm, func() {
			if vm.Snapshot != nil {
				change(vm.Snapshot)
			}
		})
	}
}

func renameIn(trees []types.VirtualMachineSnapshotTree, ref string, name string, description string) {
	for i := range trees {
		if trees[i].Snapshot.Value == ref {
			if name != "" {
				trees[i].Name = name
			}
			if description != "" {
				trees[i].Description = description
			}
		}
		renameIn(trees[i].ChildSnapshotList, ref, name, description)
	}
}

// noCurrentRoot makes a root snapshot that is about to be removed no more the current one: the
// simulator would set the missing parent of the root as the current snapshot, and fail
func noCurrentRoot(ref string) {
	eachSnapshotInfo(func(info *types.VirtualMachineSnapshotInfo) {
		for _, root := range info.RootSnapshotList {
			if root.Snapshot.Value == ref && info.CurrentSnapshot != nil && info.CurrentSnapshot.Value == ref {
				info.CurrentSnapshot = nil
			}
		}
	})
}

func rename(w http.ResponseWriter, ref string, name string, description string) {
	eachSnapshotInfo(func(info *types.VirtualMachineSnapshotInfo) {
		renameIn(info.RootSnapshotList, ref, name, description)
	})
	w.Header().Set("Content-Type", "text/xml; charset=utf-8")
	fmt.Fprint(w, `<?xml version="1.0" encoding="UTF-8"?><soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/">`+
		`<soapenv:Body><RenameSnapshotResponse xmlns="urn:vim25"></RenameSnapshotResponse></soapenv:Body></soapenv:Envelope>`)
}

// vijava answers: RenameSnapshot is done here, RemoveSnapshot_Task of the current root is made
// possible, every other answer loses the unknown elements
func vijava(next http.Handler) http.Handler {
	return http.HandlerFunc(func(w http.ResponseWriter, r *http.Request) {
		if r.Method == http.MethodPost && strings.HasSuffix(r.URL.Path, "/sdk") {
			request, _ := ioutil.ReadAll(r.Body)
			var sr snapshotRequest
			if xml.Unmarshal(request, &sr) == nil && sr.Body.Rename != nil {
				rename(w, sr.Body.Rename.This, sr.Body.Rename.Name, sr.Body.Rename.Description)
				return
			}
			if sr.Body.Remove != nil {
				noCurrentRoot(sr.Body.Remove.This)
			}
			r.Body = ioutil.NopCloser(bytes.NewReader(request))
		}
		rec := httptest.NewRecorder()
		next.ServeHTTP(rec, r)
		answer := rec.Body.Bytes()
		if bytes.HasPrefix(answer, []byte("<?xml")) {
			answer = unknownToVijava.ReplaceAll(answer, nil)
			// vijava reads the type of a value only from an xsi:type attribute, and the type of a
			// reference only from the first attribute
			answer = bytes.ReplaceAll(answer, []byte(` xmlns:XMLSchema-instance="http://www.w3.org/2001/XMLSchema-instance"`), nil)
			answer = bytes.ReplaceAll(answer, []byte(`XMLSchema-instance:type=`), []byte(`xsi:type=`))
			answer = referenceType.ReplaceAll(answer, []byte(`type="$1" xsi:type="ManagedObjectReference"`))
		}
		for k, v := range rec.Header() {
			w.Header()[k] = v
		}
		w.Header().Del("Content-Length")
		w.WriteHeader(rec.Code)
		_, _ = w.Write(answer)
	})
}

// toolsFollowPower reports guest tools running exactly while a VM is powered on: it follows every
// change of runtime.powerState
type toolsFollowPower struct{}

func (h *toolsFollowPower) Reference() types.ManagedObjectReference {
	return types.ManagedObjectReference{Type: "CisToolsFollowPower", Value: "toolsFollowPower"}
}

func (h *toolsFollowPower) PutObject(mo.Reference) {}

func (h *toolsFollowPower) RemoveObject(types.ManagedObjectReference) {}

func (h *toolsFollowPower) UpdateObject(obj mo.Reference, changes []types.PropertyChange) {
	for _, change := range changes {
		if change.Name == "runtime.powerState" {
			setTools(obj, fmt.Sprint(change.Val))
		}
	}
}

func setTools(vm mo.Reference, powerState string) {
	status := types.VirtualMachineToolsRunningStatusGuestToolsNotRunning
	if powerState == string(types.VirtualMachinePowerStatePoweredOn) {
		status = types.VirtualMachineToolsRunningStatusGuestToolsRunning
	}
	simulator.Map.Update(vm, []types.PropertyChange{{Name: "guest.toolsRunningStatus", Val: string(status)}})
}

func main() {
	if len(os.Args) != 5 {
		log.Fatal("usage: vcsim <address host:port> <user> <password> <guest folder>")
	}
	guestRoot = os.Args[4]
	model := simulator.VPX()
	if err := model.Create(); err != nil {
		log.Fatal(err)
	}
	operations := simulator.Map.Get(model.ServiceContent.GuestOperationsManager.Reference()).(*simulator.GuestOperationsManager)
	simulator.Map.Put(&fileManager{GuestFileManager: mo.GuestFileManager{Self: *operations.FileManager}})
	simulator.Map.Put(&processManager{GuestProcessManager: mo.GuestProcessManager{Self: *operations.ProcessManager}})

	model.Service.TLS = new(tls.Config)
	model.Service.Listen = &url.URL{Host: os.Args[1], User: url.UserPassword(os.Args[2], os.Args[3])}
	model.Service.HandleFunc(uploadPrefix, upload)
	server := model.Service.NewServer()
	server.Config.Handler = vijava(server.Config.Handler)
	for _, e := range simulator.Map.All("VirtualMachine") {
		vm := e.(*simulator.VirtualMachine)
		setTools(vm, string(vm.Runtime.PowerState))
	}
	simulator.Map.AddHandler(&toolsFollowPower{})
	certificate, err := server.CertificateFile()
	if err != nil {
		log.Fatal(err)
	}
	fmt.Printf("vCenter stand-in listening on https://%s/sdk with the certificate %s\n", os.Args[1], certificate)
	select {}
}
